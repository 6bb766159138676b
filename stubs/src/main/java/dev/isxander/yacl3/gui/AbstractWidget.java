// Stand-in for YACL's AbstractWidget: a widget of a YACL screen with its rectangle.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.utils.Dimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    protected final Font textRenderer = Minecraft.getInstance().font;
    private Dimension<Integer> dim;
    private boolean focused;

    protected AbstractWidget(Dimension<Integer> dim) {
        this.dim = dim;
    }

    public Dimension<Integer> getDimension() {
        return dim;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return dim.isPointInside(mouseX, mouseY);
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void unfocus() {
        focused = false;
    }

    /**
     * Plays nothing in this stub; YACL's widget plays the button click sound here.
     */
    protected void playDownSound() {
    }
}
