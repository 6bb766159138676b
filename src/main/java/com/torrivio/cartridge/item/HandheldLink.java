package com.torrivio.cartridge.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A handheld's link to a partner handheld: the link id, this item's side, the partner's item id and name,
 * and the boot id the link belongs to.
 */
public record HandheldLink(UUID linkId, int side, UUID partner, String partnerName, int bootId) {
    /**
     * The field names are the saved keys. Renaming one would stop existing stacks from decoding.
     */
    public static final Codec<HandheldLink> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("link").forGetter(HandheldLink::linkId),
            Codec.INT.fieldOf("side").forGetter(HandheldLink::side),
            UUIDUtil.CODEC.fieldOf("partner").forGetter(HandheldLink::partner),
            Codec.STRING.fieldOf("partner_name").forGetter(HandheldLink::partnerName),
            Codec.INT.fieldOf("boot").forGetter(HandheldLink::bootId)
    ).apply(i, HandheldLink::new));

    /**
     * bootId uses a fixed 4-byte INT: random values are often negative, and a negative VAR_INT
     * takes 5 bytes. The partner name is capped at 64 on the wire.
     */
    public static final StreamCodec<ByteBuf, HandheldLink> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, HandheldLink::linkId,
            ByteBufCodecs.VAR_INT, HandheldLink::side,
            UUIDUtil.STREAM_CODEC, HandheldLink::partner,
            ByteBufCodecs.stringUtf8(64), HandheldLink::partnerName,
            ByteBufCodecs.INT, HandheldLink::bootId,
            HandheldLink::new);

    /** Same link with a new boot id. */
    public HandheldLink withBoot(int boot) {
        // The side, the partner and the link id are kept; only the boot id changes.
        return new HandheldLink(linkId, side, partner, partnerName, boot);
    }
}
