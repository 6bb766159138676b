/*
 * Carries one chunk of a ROM sent from server to client, with its kind, SHA-1, total size and the
 * offset of this chunk's bytes within the ROM.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One chunk of the requested ROM's bytes, at the given offset of the total size. */
public record RomDataPayload(int kind, String sha1, int total, int offset, byte[] data)
        implements CustomPacketPayload {
    /** Largest data chunk per payload. */
    public static final int MAX_CHUNK = 128 * 1024;

    public static final Type<RomDataPayload> TYPE = new Type<>(Cartridge.id("rom_data"));

    /**
     * Decoding rejects a data array longer than MAX_CHUNK. For example, a 300 KiB ROM takes three
     * chunks at offsets 0, 131072 and 262144, the last one 44 KiB long. total and offset are
     * varints.
     */
    public static final StreamCodec<ByteBuf, RomDataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RomDataPayload::kind,
            ByteBufCodecs.stringUtf8(40), RomDataPayload::sha1,
            ByteBufCodecs.VAR_INT, RomDataPayload::total,
            ByteBufCodecs.VAR_INT, RomDataPayload::offset,
            ByteBufCodecs.byteArray(MAX_CHUNK), RomDataPayload::data,
            RomDataPayload::new);

    @Override public Type<RomDataPayload> type() { return TYPE; }
}
