package com.torrivio.cartridge.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Drawing helpers for screens and the HUD, kept in one place. */
public final class GuiDraw {
    private GuiDraw() {
    }

    /** A region of a 256x256 texture, drawn at its own size. */
    public static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        // This overload assumes a 256x256 texture; a region of a sheet of any other size needs the
        // overload that takes the texture size.
        g.blit(texture, x, y, u, v, width, height);
    }

    /** A region of a texture of any size, stretched to {@code width} x {@code height}. */
    public static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, int width, int height,
                            float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // u and v are in texture pixels, and the uWidth x vHeight region is scaled to width x
        // height; a 16x16 region drawn at 32x32 comes out twice its size.
        g.blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
    }

    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public static void text(GuiGraphics g, Font font, String text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color,
                            boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    /** Text centred on {@code x}, with a shadow. */
    public static void centered(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    public static void tooltip(GuiGraphics g, Font font, Component text, int x, int y) {
        g.renderTooltip(font, text, x, y);
    }

    public static void tooltip(GuiGraphics g, Font font, List<Component> lines, int x, int y) {
        // Draws one tooltip line per list element, in list order.
        g.renderComponentTooltip(font, lines, x, y);
    }

    /** Text wrapped to {@code width}, without a shadow. */
    public static void wordWrap(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        g.drawWordWrap(font, text, x, y, width, color);
    }
}
