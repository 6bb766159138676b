package com.torrivio.cartridge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen with a hook for drawing over its widgets, as {@link CartridgeContainerScreen} has for
 * containers.
 */
public abstract class CartridgeScreen extends Screen {

    protected CartridgeScreen(Component title) {
        super(title);
    }

    /** Drawn last, over the widgets. */
    protected void drawOver(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets draw first, so whatever drawOver paints lands on top of them; swapping these
        // two calls would hide it behind the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawOver(graphics, mouseX, mouseY, partialTick);
    }
}
