/*
 * Implements NetworkHelper for NeoForge by deferring payload registration: each register call only
 * queues a lambda in a static list, and attach() replays the list onto the registrar when the mod
 * bus fires RegisterPayloadHandlersEvent. Registrations must be queued before that event to reach
 * its registrar. Sending goes straight through PacketDistributor.
 */
package com.torrivio.cartridge.neoforge.platform;

import com.torrivio.cartridge.platform.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeNetworkHelper implements NetworkHelper {

  // Registrations made during Cartridge.init(), handed to the registrar when the event comes.
  private static final List<Consumer<PayloadRegistrar>> PAYLOADS = new ArrayList<>();

  @Override
  public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
    // The server-side handler gets the sender from the payload context, cast to ServerPlayer.
    PAYLOADS.add(registrar -> registrar.playToServer(type, codec,
        (payload, context) -> handler.accept(payload, (ServerPlayer) context.player())));
  }

  @Override
  public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
    // Client-side handlers get only the payload; the context is dropped.
    PAYLOADS.add(registrar -> registrar.playToClient(type, codec,
        (payload, context) -> handler.accept(payload)));
  }

  @Override
  public void sendToServer(CustomPacketPayload payload) {
    PacketDistributor.sendToServer(payload);
  }

  @Override
  public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
    PacketDistributor.sendToPlayer(player, payload);
  }

  /** Registers the held payloads when the mod bus asks for them. */
  public static void attach(IEventBus modBus) {
    modBus.addListener((RegisterPayloadHandlersEvent event) -> {
      // Every queued payload, both directions, is registered under the same version string "1".
      PayloadRegistrar registrar = event.registrar("1");
      PAYLOADS.forEach(registration -> registration.accept(registrar));
    });
  }
}
