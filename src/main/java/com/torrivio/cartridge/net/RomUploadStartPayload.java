/*
 * Describes the start of an upload as one payload: a kind code, a system name, a file name, a
 * title, a byte size and a digest string of up to 40 characters. The codec writes the six fields
 * in declaration order and reads them back in that same order, so sender and receiver must agree
 * on it.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RomUploadStartPayload(
        int kind,
        String system,
        String fileName,
        String title,
        int size,
        String sha1)
        implements CustomPacketPayload {
    /**
     * Codes for the kind field; the codec does not check kind against them, so any int is carried
     * as is.
     */
    public static final int KIND_ROM = 0;
    public static final int KIND_BIOS = 1;
    public static final int KIND_RESTORE = 2;

    /**
     * The codec below does not use this limit; its title limit is 200 characters.
     */
    public static final int MAX_TITLE = 50;

    public static final Type<RomUploadStartPayload> TYPE =
            new Type<>(Cartridge.id("rom_upload_start"));

    /**
     * Encoding or decoding a string longer than its character limit throws, and VAR_INT fields
     * take fewer bytes for small non-negative values.
     */
    public static final StreamCodec<ByteBuf, RomUploadStartPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RomUploadStartPayload::kind,
                    ByteBufCodecs.stringUtf8(16), RomUploadStartPayload::system,
                    ByteBufCodecs.stringUtf8(256), RomUploadStartPayload::fileName,
                    ByteBufCodecs.stringUtf8(200), RomUploadStartPayload::title,
                    ByteBufCodecs.VAR_INT, RomUploadStartPayload::size,
                    ByteBufCodecs.stringUtf8(40), RomUploadStartPayload::sha1,
                    RomUploadStartPayload::new);

    @Override
    public Type<RomUploadStartPayload> type() {
        return TYPE;
    }
}
