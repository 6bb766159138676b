/*
 * Draws the adapter menu's screen. The whole 176 by 204 background texture is blitted at the
 * screen's corner, and one translated line of text is word-wrapped into a 116-pixel column that
 * starts at x 52, y 22.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.menu.AdapterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class AdapterScreen extends CartridgeContainerScreen<AdapterMenu> {

    private static final ResourceLocation BACKGROUND =
            Cartridge.id("textures/gui/container/pocketron_adapter.png");
    private static final int TEXT_X = 52;
    private static final int TEXT_WIDTH = 116;
    /**
     * The top byte 0xFF is the alpha, so the text is drawn fully opaque in dark gray.
     */
    private static final int COLOR_TEXT = 0xFF404040;

    public AdapterScreen(AdapterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 204);
        // Puts the player inventory label 94 pixels above the bottom edge, which is y 110 for the
        // 204-pixel height.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void drawBackground(GuiGraphics g, int mouseX, int mouseY) {
        GuiDraw.blit(g, BACKGROUND, this.leftPos, this.topPos,
                0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void drawLabels(GuiGraphics g, int mouseX, int mouseY) {
        GuiDraw.wordWrap(g, this.font,
                Component.translatable("cartridge_mod.pocketron_adapter.fits"),
                TEXT_X, 22, TEXT_WIDTH, COLOR_TEXT);
    }
}
