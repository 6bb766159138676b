package com.torrivio.cartridge.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One handheld's stored state.
 *
 * @param id        The handheld's own id.
 * @param powered   Whether the handheld is on.
 * @param bootId    The boot id stamped at the last power-on.
 */
public record HandheldState(UUID id, boolean powered, int bootId) {
    /**
     * The field names are the saved keys. Renaming one would stop existing stacks from decoding.
     */
    public static final Codec<HandheldState> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(HandheldState::id),
            Codec.BOOL.fieldOf("powered").forGetter(HandheldState::powered),
            Codec.INT.fieldOf("boot").forGetter(HandheldState::bootId)
    ).apply(i, HandheldState::new));

    /**
     * Fields are written and read in this listed order. Both ends must use the same order.
     */
    public static final StreamCodec<ByteBuf, HandheldState> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, HandheldState::id,
            ByteBufCodecs.BOOL, HandheldState::powered,
            ByteBufCodecs.INT, HandheldState::bootId,
            HandheldState::new);

    /**
     * Returns a new state with the same id. The caller must write it back to the stack for it to
     * take effect.
     */
    public HandheldState withPower(boolean on, int boot) {
        return new HandheldState(id, on, boot);
    }
}
