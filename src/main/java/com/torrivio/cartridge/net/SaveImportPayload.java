/*
 * Carries one piece of an imported file, where total is the full size and offset is where this
 * piece's data begins. A piece holds at most MAX_CHUNK bytes, so a 50000-byte file takes three
 * pieces, at offsets 0, 24576 and 49152, with 848 bytes in the last.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveImportPayload(int total, int offset, byte[] data) implements CustomPacketPayload {
    public static final int MAX_CHUNK = 24 * 1024;

    public static final Type<SaveImportPayload> TYPE =
            new Type<>(Cartridge.id("save_import"));

    /**
     * Decoding throws if data is longer than MAX_CHUNK, and the codec does not check total or
     * offset.
     */
    public static final StreamCodec<ByteBuf, SaveImportPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SaveImportPayload::total,
                    ByteBufCodecs.VAR_INT, SaveImportPayload::offset,
                    ByteBufCodecs.byteArray(MAX_CHUNK), SaveImportPayload::data,
                    SaveImportPayload::new);

    @Override
    public Type<SaveImportPayload> type() {
        return TYPE;
    }
}
