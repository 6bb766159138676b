/*
 * Sends the server's ROM catalog to a client as SHA-1 strings. When replace is set, the added list
 * is the whole catalog; otherwise it is a change set of added and removed hashes.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The server's ROM catalog as SHA-1 hashes, server -> client: either a full replacement or
 * lists of added and removed entries.
 */
public record RomListPayload(boolean replace, List<String> added, List<String> removed)
        implements CustomPacketPayload {
    public static final Type<RomListPayload> TYPE = new Type<>(Cartridge.id("rom_list"));

    /**
     * A list codec of strings in which each element is capped at 40 characters, the length of a
     * hex SHA-1.
     */
    private static final StreamCodec<ByteBuf, List<String>> HASHES =
            ByteBufCodecs.stringUtf8(40).apply(ByteBufCodecs.list());

    /**
     * The replace flag is encoded first, then the added list and then the removed list, both with
     * the same hash codec.
     */
    public static final StreamCodec<ByteBuf, RomListPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RomListPayload::replace,
            HASHES, RomListPayload::added,
            HASHES, RomListPayload::removed,
            RomListPayload::new);

    @Override public Type<RomListPayload> type() { return TYPE; }
}
