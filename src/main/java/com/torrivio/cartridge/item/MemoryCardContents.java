/*
 * Holds one memory card's save record: card id, game title, ROM SHA-1, save time and a thumbnail
 * byte array. CODEC writes named fields for storage, where the thumbnail is optional and loads as
 * an empty array when absent. STREAM_CODEC writes the same fields in constructor order for the
 * network. Because the thumbnail is an array, equals and hashCode are overridden to compare its
 * contents.
 */
package com.torrivio.cartridge.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a memory card stores, as the card's single data component: which card it is,
 * which game the save is from, when it was taken, and an optional thumbnail.
 */
public record MemoryCardContents(UUID cardId, String title, String romSha1, long savedAt,
                                 byte[] thumbnail) {
    public static final int THUMB_WIDTH = 64;
    public static final int THUMB_HEIGHT = 48;
    /**
     * 64 × 48 × 2 = 6144 bytes, which is two bytes for each pixel of the 64×48 thumbnail.
     */
    public static final int THUMB_BYTES = THUMB_WIDTH * THUMB_HEIGHT * 2;

    /**
     * The thumbnail goes through BYTE_BUFFER. Decoding copies it with bytes(), and encoding wraps
     * the array with ByteBuffer::wrap. A missing "thumbnail" field yields the zero-length default,
     * so hasThumbnail() is false for it.
     */
    public static final Codec<MemoryCardContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("card_id").forGetter(MemoryCardContents::cardId),
            Codec.STRING.fieldOf("title").forGetter(MemoryCardContents::title),
            Codec.STRING.fieldOf("rom_sha1").forGetter(MemoryCardContents::romSha1),
            Codec.LONG.fieldOf("saved_at").forGetter(MemoryCardContents::savedAt),
            Codec.BYTE_BUFFER.xmap(MemoryCardContents::bytes, ByteBuffer::wrap)
                    .optionalFieldOf("thumbnail", new byte[0]).forGetter(MemoryCardContents::thumbnail)
    ).apply(i, MemoryCardContents::new));

    /**
     * Fields are read in this order and passed to the canonical constructor, so this order must
     * match the record's component order. byteArray(THUMB_BYTES) caps a decoded thumbnail at 6144
     * bytes.
     */
    public static final StreamCodec<ByteBuf, MemoryCardContents> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, MemoryCardContents::cardId,
            ByteBufCodecs.STRING_UTF8, MemoryCardContents::title,
            ByteBufCodecs.STRING_UTF8, MemoryCardContents::romSha1,
            ByteBufCodecs.VAR_LONG, MemoryCardContents::savedAt,
            ByteBufCodecs.byteArray(THUMB_BYTES), MemoryCardContents::thumbnail,
            MemoryCardContents::new);

    /** Whether a full-size thumbnail is stored. */
    public boolean hasThumbnail() {
        // Only an exact length counts: a 6000-byte or empty array gives false.
        return thumbnail.length == THUMB_BYTES;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // duplicate() shares the bytes but has its own position, so reading here leaves the
        // caller's buffer position unchanged.
        buffer.duplicate().get(out);
        // Oversized thumbnails are dropped rather than kept.
        return out.length <= THUMB_BYTES ? out : new byte[0];
    }

    @Override
    public boolean equals(Object o) {
        // The default record equals would compare the array by reference; Arrays.equals compares
        // bytes, so two decodes of the same save are equal.
        return o instanceof MemoryCardContents c
                && cardId.equals(c.cardId) && title.equals(c.title) && romSha1.equals(c.romSha1)
                && savedAt == c.savedAt && Arrays.equals(thumbnail, c.thumbnail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cardId, title, romSha1, savedAt, Arrays.hashCode(thumbnail));
    }

    @Override
    public String toString() {
        // Leaves out romSha1 and the thumbnail bytes.
        return "MemoryCardContents[" + cardId + ", " + title + ", " + savedAt + "]";
    }
}
