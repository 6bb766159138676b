// Stand-in for YACL's ControllerWidget: an option's row: its name and its controller's value, taking clicks and keys.
package dev.isxander.yacl3.gui.controllers;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.AbstractWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.GuiGraphics;

public abstract class ControllerWidget<T extends Controller<?>> extends AbstractWidget {
    protected final T control;
    protected final YACLScreen screen;

    protected ControllerWidget(T control, YACLScreen screen, Dimension<Integer> dim) {
        super(dim);
        this.control = control;
        this.screen = screen;
    }

    /**
     * Draws only the option's name and value as text, with no button background behind the row as
     * YACL's own widget draws.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.drawString(textRenderer, control.option().name(), getDimension().x() + getXPadding(), getTextY(),
                isAvailable() ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        drawValueText(graphics, mouseX, mouseY, delta);
    }

    protected void drawValueText(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int width = isMouseOver(mouseX, mouseY) ? getHoveredControlWidth() : getUnhoveredControlWidth();
        graphics.drawString(textRenderer, control.formatValue(),
                getDimension().xLimit() - getXPadding() - width, getTextY(), 0xFFFFFFFF, true);
    }

    protected abstract int getHoveredControlWidth();

    protected abstract int getUnhoveredControlWidth();

    protected int getXPadding() {
        return 5;
    }

    protected int getTextY() {
        return (int) (getDimension().y() + getDimension().height() / 2f - textRenderer.lineHeight / 2f);
    }

    public boolean isAvailable() {
        return control.option().available();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return onMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return onKeyPressed(keyCode, scanCode, modifiers);
    }

    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }
}
