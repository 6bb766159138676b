// Stand-in for Minecraft's Font: measures and wraps text (every character 6 pixels wide, lines 9 high); draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public int width(String text) {
        // Every code point counts 6 pixels here, unlike Minecraft, where the width follows each
        // glyph's own advance.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text into lines no wider than {@code maxWidth}. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Lines break only at spaces, so a word wider than maxWidth stays whole on its line,
            // unlike Minecraft, which breaks inside the word.
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width(next) > maxWidth) {
                    lines.add(line(line.toString()));
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(next);
                }
            }
            lines.add(line(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence line(String text) {
        return () -> text;
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                           Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor,
                           int packedLight) {
        return (int) x + width(text);
    }
}
