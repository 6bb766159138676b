/*
 * Replies to a ping with the same game, boot id and nonce fields, plus the sender's timeline
 * position present as a double.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The answer to a {@link SessionPingPayload}, carrying the sender's game timeline position {@code present}.
 */
public record SessionPongPayload(GameKey game, int bootId, int nonce, double present)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionPongPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_pong"));

    /**
     * The field order matches SessionPingPayload up to the nonce. After that, present is written
     * as an eight-byte double instead of a VAR_INT, so fractional timeline positions keep their
     * precision.
     */
    public static final StreamCodec<ByteBuf, SessionPongPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SessionPongPayload::game,
                    ByteBufCodecs.INT, SessionPongPayload::bootId,
                    ByteBufCodecs.INT, SessionPongPayload::nonce,
                    ByteBufCodecs.DOUBLE, SessionPongPayload::present,
                    SessionPongPayload::new);

    @Override
    public CustomPacketPayload.Type<SessionPongPayload> type() {
        return TYPE;
    }
}
