/*
 * Carries one slice of a client's ROM upload, sent from client to server, with the byte offset at
 * which the slice goes.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One slice of a ROM upload at the given offset. */
public record RomUploadChunkPayload(int offset, byte[] data) implements CustomPacketPayload {
    /** Largest data chunk per payload. */
    public static final int MAX_CHUNK = 24 * 1024;

    public static final Type<RomUploadChunkPayload> TYPE = new Type<>(Cartridge.id("rom_upload_chunk"));

    /**
     * Decoding rejects slices longer than MAX_CHUNK, 24576 bytes. For example, a 100 KiB upload is
     * five slices at offsets 0, 24576, 49152, 73728 and 98304, the last one 4 KiB long.
     */
    public static final StreamCodec<ByteBuf, RomUploadChunkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RomUploadChunkPayload::offset,
            ByteBufCodecs.byteArray(MAX_CHUNK), RomUploadChunkPayload::data,
            RomUploadChunkPayload::new);

    @Override public Type<RomUploadChunkPayload> type() { return TYPE; }
}
