/*
 * Sent from client to server to ask for a ROM's bytes by kind and SHA-1; the bytes come back as
 * RomDataPayload chunks.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client asks the server to stream a ROM's bytes. */
public record RomRequestPayload(int kind, String sha1) implements CustomPacketPayload {
    public static final Type<RomRequestPayload> TYPE = new Type<>(Cartridge.id("rom_request"));

    /**
     * kind is a varint and the hash is capped at 40 characters, the same encoding that
     * RomDataPayload uses for these two fields.
     */
    public static final StreamCodec<ByteBuf, RomRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RomRequestPayload::kind,
            ByteBufCodecs.stringUtf8(40), RomRequestPayload::sha1,
            RomRequestPayload::new);

    @Override public Type<RomRequestPayload> type() { return TYPE; }
}
