/*
 * A ping for one game and boot with a nonce and a round-trip time in milliseconds. The nonce is a
 * fixed four-byte int, the same type SessionPongPayload carries, so a reply can hold the same
 * value.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A session ping, answered with a {@link SessionPongPayload}. {@code rttMs} is a round-trip time in
 * milliseconds.
 */
public record SessionPingPayload(GameKey game, int bootId, int nonce, int rttMs)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionPingPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_ping"));

    /**
     * rttMs travels as a VAR_INT, so values 0 to 127 take one byte and 128 to 16383 take two,
     * while any negative value takes five.
     */
    public static final StreamCodec<ByteBuf, SessionPingPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SessionPingPayload::game,
                    ByteBufCodecs.INT, SessionPingPayload::bootId,
                    ByteBufCodecs.INT, SessionPingPayload::nonce,
                    ByteBufCodecs.VAR_INT, SessionPingPayload::rttMs,
                    SessionPingPayload::new);

    @Override
    public CustomPacketPayload.Type<SessionPingPayload> type() {
        return TYPE;
    }
}
