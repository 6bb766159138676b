/*
 * Uploads a console's save RAM for one game and boot in chunks, and each chunk carries the full
 * size plus its own offset.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One chunk of a console's save RAM for {@code game}, uploaded in pieces of at most {@link #MAX_CHUNK} bytes.
 */
public record SramUploadPayload(GameKey game, int bootId, int total, int offset, byte[] data)
        implements CustomPacketPayload {
    /**
     * A 30000-byte save RAM goes in two chunks: offset 0 with 24576 bytes, then offset 24576 with
     * 5424 bytes.
     */
    public static final int MAX_CHUNK = 24 * 1024;

    public static final CustomPacketPayload.Type<SramUploadPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("sram_upload"));

    /**
     * Decoding fails when data is longer than MAX_CHUNK. As in the session payloads, bootId is a
     * fixed four-byte INT.
     */
    public static final StreamCodec<ByteBuf, SramUploadPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SramUploadPayload::game,
                    ByteBufCodecs.INT, SramUploadPayload::bootId,
                    ByteBufCodecs.VAR_INT, SramUploadPayload::total,
                    ByteBufCodecs.VAR_INT, SramUploadPayload::offset,
                    ByteBufCodecs.byteArray(MAX_CHUNK), SramUploadPayload::data,
                    SramUploadPayload::new);

    @Override
    public CustomPacketPayload.Type<SramUploadPayload> type() {
        return TYPE;
    }
}
