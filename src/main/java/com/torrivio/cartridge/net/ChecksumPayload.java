/*
 * Carries one player's state checksum for a frame of a session boot, identified by game key and
 * boot id, for comparison on the server.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A player's state checksum at the given frame. */
public record ChecksumPayload(GameKey game, int bootId, int frame, long checksum)
        implements CustomPacketPayload {
    public static final Type<ChecksumPayload> TYPE = new Type<>(Cartridge.id("checksum"));

    /**
     * The fields are encoded in this order and decoded with the canonical constructor, so the
     * order must match the record components. bootId is a fixed 4-byte int. frame and checksum use
     * varints, and a negative checksum takes the full 10 VAR_LONG bytes.
     */
    public static final StreamCodec<ByteBuf, ChecksumPayload> STREAM_CODEC = StreamCodec.composite(
            GameKey.STREAM_CODEC, ChecksumPayload::game,
            ByteBufCodecs.INT, ChecksumPayload::bootId,
            ByteBufCodecs.VAR_INT, ChecksumPayload::frame,
            ByteBufCodecs.VAR_LONG, ChecksumPayload::checksum,
            ChecksumPayload::new);

    @Override public Type<ChecksumPayload> type() { return TYPE; }
}
