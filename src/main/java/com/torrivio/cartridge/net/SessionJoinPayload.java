/*
 * Announces a console boot on a game, with the core it runs and its frame rate. It carries the
 * same game key and four-byte boot id pair as the leave, ping, pong, inputs and sync payloads.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Announces a console booted onto {@code game}, with the {@code core} it runs and its frame rate {@code fps}.
 */
public record SessionJoinPayload(GameKey game, int bootId, String core, double fps)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionJoinPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_join"));

    /**
     * bootId is a fixed four-byte INT, not a VAR_INT, so negative ids cost no extra bytes. The
     * core name is capped at 64 characters, and fps travels as an eight-byte double.
     */
    public static final StreamCodec<ByteBuf, SessionJoinPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SessionJoinPayload::game,
                    ByteBufCodecs.INT, SessionJoinPayload::bootId,
                    ByteBufCodecs.stringUtf8(64), SessionJoinPayload::core,
                    ByteBufCodecs.DOUBLE, SessionJoinPayload::fps,
                    SessionJoinPayload::new);

    @Override
    public CustomPacketPayload.Type<SessionJoinPayload> type() {
        return TYPE;
    }
}
