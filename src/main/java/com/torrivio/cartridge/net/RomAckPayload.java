/*
 * Sent from client to server with a ROM's SHA-1 and the number of its bytes the client has
 * received so far.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's report of how many bytes of an incoming ROM it received. */
public record RomAckPayload(String sha1, int received) implements CustomPacketPayload {
    public static final Type<RomAckPayload> TYPE = new Type<>(Cartridge.id("rom_ack"));

    /**
     * The hash string is capped at 40 characters, the length of a hex SHA-1, and decoding a longer
     * string fails.
     */
    public static final StreamCodec<ByteBuf, RomAckPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(40), RomAckPayload::sha1,
            ByteBufCodecs.VAR_INT, RomAckPayload::received,
            RomAckPayload::new);

    @Override public Type<RomAckPayload> type() { return TYPE; }
}
