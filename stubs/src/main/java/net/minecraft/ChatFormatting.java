// Stand-in for Minecraft's ChatFormatting: the text colours the mod uses.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's enum has many more constants.
 */
public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    ITALIC(null);

    @Nullable private final Integer color;

    ChatFormatting(@Nullable Integer color) {
        this.color = color;
    }

    public boolean isColor() { return color != null; }

    @Nullable public Integer getColor() { return color; }
}
