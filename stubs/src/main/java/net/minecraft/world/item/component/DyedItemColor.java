// Stand-in for Minecraft's DyedItemColor.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /**
     * Both fields are required here, whereas Minecraft's codec also reads a bare int and then sets
     * show_in_tooltip to true.
     */
    public static final Codec<DyedItemColor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("rgb").forGetter(DyedItemColor::rgb),
            Codec.BOOL.fieldOf("show_in_tooltip").forGetter(DyedItemColor::showInTooltip)
    ).apply(i, DyedItemColor::new));

    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DyedItemColor::rgb,
            ByteBufCodecs.BOOL, DyedItemColor::showInTooltip,
            DyedItemColor::new);

    /** The dye's colour with full alpha, or the fallback (as given) when undyed. */
    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
        return dye != null ? 0xFF000000 | dye.rgb : fallback;
    }
}
