package com.torrivio.cartridge.platform;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared-networking facade. Packets are declared once in the common module as
 * {@link CustomPacketPayload}s; each loader implements how they are registered
 * and sent.
 */
public interface NetworkHelper {

    /** Register a C2S handler. */
    <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler);

    /** Register an S2C handler. */
    <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler);

    /** Send to the server. */
    void sendToServer(CustomPacketPayload payload);

    /** Send to a client. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
}
