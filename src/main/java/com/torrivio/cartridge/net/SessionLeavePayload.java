/*
 * Sends only the game key and boot id of a boot that ended, encoded the same way as in
 * SessionJoinPayload: the game key first, then a four-byte INT.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Announces that a console's boot {@code bootId} of {@code game} ended. */
public record SessionLeavePayload(GameKey game, int bootId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionLeavePayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_leave"));

    /**
     * A receiver can only match this boot if the bootId sent here equals the one the join carried.
     */
    public static final StreamCodec<ByteBuf, SessionLeavePayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SessionLeavePayload::game,
                    ByteBufCodecs.INT, SessionLeavePayload::bootId,
                    SessionLeavePayload::new);

    @Override
    public CustomPacketPayload.Type<SessionLeavePayload> type() {
        return TYPE;
    }
}
