// Stand-in for Minecraft's Component: literal or translatable text with a style and appended parts.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: this part (translated, arguments filled in) then the appended parts. */
    @Override String getString();

    /** The text laid out for drawing. */
    default FormattedCharSequence getVisualOrderText() { return this::getString; }

    /** A copy with the same text, style and appended parts. */
    MutableComponent copy();

    /** A copy of the text only. */
    MutableComponent plainCopy();
}
