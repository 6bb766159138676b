// Stand-in for Minecraft's GuiGraphics: the 2D drawing surface of screens and the HUD. Draws nothing; keeps the text and textures drawn on it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<String> texts = new ArrayList<>();
    private final List<ResourceLocation> blits = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the size given to the constructor, unlike Minecraft, which reads the window's scaled
     * GUI size.
     */
    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Every text drawn on this surface, tooltips included, in order. */
    public List<String> texts() {
        return texts;
    }

    /** Every texture drawn on this surface, in order. */
    public List<ResourceLocation> blits() {
        return blits;
    }

    /**
     * Draws and records nothing, unlike Minecraft, which fills the rectangle with the color.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blits.add(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits.add(texture);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        texts.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        texts.add(text.getString());
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        lines.forEach(line -> texts.add(line.getString()));
    }

    /** The item's tooltip lines, as the game asks the stack for them for the client's player. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        // Always asks with TooltipFlag.NORMAL, unlike Minecraft, which asks for advanced lines
        // when advanced tooltips are switched on.
        stack.getTooltipLines(Item.TooltipContext.of(mc.level), mc.player, TooltipFlag.NORMAL)
                .forEach(line -> texts.add(line.getString()));
    }
}
