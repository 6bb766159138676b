/*
 * Sent from server to client to enter play mode for a game key, together with the port to connect
 * to.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Puts the client into play mode for a game on the given port. */
public record EnterPlayModePayload(GameKey game, int port) implements CustomPacketPayload {
    public static final Type<EnterPlayModePayload> TYPE =
            new Type<>(Cartridge.id("enter_play_mode"));

    /**
     * The port is a varint, so small values take fewer bytes than a fixed int.
     */
    public static final StreamCodec<ByteBuf, EnterPlayModePayload> STREAM_CODEC = StreamCodec.composite(
            GameKey.STREAM_CODEC, EnterPlayModePayload::game,
            ByteBufCodecs.VAR_INT, EnterPlayModePayload::port,
            EnterPlayModePayload::new);

    @Override public Type<EnterPlayModePayload> type() { return TYPE; }
}
