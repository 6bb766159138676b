package com.torrivio.cartridge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A container screen of a fixed size with hooks for drawing the background,
 * extra labels and overlays.
 */
public abstract class CartridgeContainerScreen<T extends AbstractContainerMenu>
        extends AbstractContainerScreen<T> {

    /**
     * The image size is set after super() and before init() runs, because init() centres the
     * screen using these values.
     */
    protected CartridgeContainerScreen(T menu, Inventory inventory, Component title,
                                       int imageWidth, int imageHeight) {
        super(menu, inventory, title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /** Draws the background. */
    protected abstract void drawBackground(GuiGraphics graphics, int mouseX, int mouseY);

    /** Extra labels, drawn after the default ones. */
    protected void drawLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** Drawn last, after the tooltip. */
    protected void drawOver(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Runs at the start of every render. */
    protected void beforeDraw() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters here. The per-frame hook runs first, then the screen and slots, then the
        // tooltip, and drawOver comes last so it can cover the tooltip.
        beforeDraw();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        drawOver(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBackground(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title and inventory labels are drawn first, so subclass labels appear on top of
        // them.
        super.renderLabels(graphics, mouseX, mouseY);
        drawLabels(graphics, mouseX, mouseY);
    }
}
