/*
 * Immutable description of a cartridge: its system id, ROM hash, title and unique id. The same
 * four fields are encoded twice, by CODEC for saved data under snake_case keys and by STREAM_CODEC
 * for network sync in declaration order. The system is a plain string compared against the
 * constants below.
 */
package com.torrivio.cartridge.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** What a cartridge is: which system it runs, which imported ROM (by hash), its title and its id. */
public record CartridgeContents(String system, String romSha1, String title, UUID cartId) {
    /**
     * These ids are stored as plain strings, so a system not listed here still decodes and
     * round-trips unchanged.
     */
    public static final String NES = "nes";
    public static final String FDS = "fds";
    public static final String SNES = "snes";
    public static final String GENESIS = "genesis";
    public static final String GAME_BOY = "gb";
    public static final String GAME_BOY_DUAL = "gb_dual";
    public static final String GAME_BOY_COLOR = "gbc";
    public static final String GAME_BOY_ADVANCE = "gba";
    public static final String N64 = "n64";
    public static final String GAME_BOY_LINK = "gb_link";

    /**
     * All four keys are required, so saved data missing any of them fails to decode.
     */
    public static final Codec<CartridgeContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("system").forGetter(CartridgeContents::system),
            Codec.STRING.fieldOf("rom_sha1").forGetter(CartridgeContents::romSha1),
            Codec.STRING.fieldOf("title").forGetter(CartridgeContents::title),
            UUIDUtil.CODEC.fieldOf("cart_id").forGetter(CartridgeContents::cartId)
    ).apply(i, CartridgeContents::new));

    /**
     * The order of the pairs is the order on the wire, and reading rebuilds the record from the
     * fields in that same order.
     */
    public static final StreamCodec<ByteBuf, CartridgeContents> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CartridgeContents::system,
            ByteBufCodecs.STRING_UTF8, CartridgeContents::romSha1,
            ByteBufCodecs.STRING_UTF8, CartridgeContents::title,
            UUIDUtil.STREAM_CODEC, CartridgeContents::cartId,
            CartridgeContents::new);
}
