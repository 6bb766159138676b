// Stand-in for Minecraft's Style: colour, boldness and click/hover events of a piece of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public record Style(@Nullable Integer color, @Nullable Boolean bold, @Nullable Boolean italic,
                    @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    @Nullable public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(@Nullable ChatFormatting format) { return withColor(format == null ? null : format.getColor()); }
    public Style withColor(@Nullable Integer rgb) { return new Style(rgb, bold, italic, clickEvent, hoverEvent); }
    public Style withColor(int rgb) { return withColor(Integer.valueOf(rgb)); }
    public Style withBold(@Nullable Boolean b) { return new Style(color, b, italic, clickEvent, hoverEvent); }
    public Style withClickEvent(@Nullable ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent); }
    public Style withHoverEvent(@Nullable HoverEvent e) { return new Style(color, bold, italic, clickEvent, e); }

    public Style withItalic(@Nullable Boolean i) { return new Style(color, bold, i, clickEvent, hoverEvent); }

    public Style applyFormat(ChatFormatting format) {
        // Minecraft sets the matching flag for each non-colour format and gives an empty style for
        // RESET; this stub makes every one italic.
        return format.isColor() ? withColor(format) : withItalic(true);
    }
}
