// Stand-in helper for YACL's built-in controllers: shows the formatted value; a click focuses the row (and changes a toggle), an arrow key steps it.
package dev.isxander.yacl3.gui.controllers;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.AbstractWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class SimpleController<T> implements Controller<T> {
    private final Option<T> option;
    private final Function<T, Component> formatter;
    @Nullable private final UnaryOperator<T> onClick;
    @Nullable private final BiFunction<T, Integer, T> onKey;

    public SimpleController(Option<T> option, Function<T, Component> formatter, @Nullable UnaryOperator<T> onClick,
                            @Nullable BiFunction<T, Integer, T> onKey) {
        this.option = option;
        this.formatter = formatter;
        this.onClick = onClick;
        this.onKey = onKey;
    }

    /** Left/right arrows step the value within [min, max]. */
    public static BiFunction<Integer, Integer, Integer> stepper(int min, int max, int step) {
        return (value, key) -> key == GLFW.GLFW_KEY_RIGHT ? Math.min(max, value + step)
                : key == GLFW.GLFW_KEY_LEFT ? Math.max(min, value - step) : null;
    }

    @Override
    public Option<T> option() {
        return option;
    }

    @Override
    public Component formatValue() {
        return formatter.apply(option.pendingValue());
    }

    @Override
    public AbstractWidget provideWidget(YACLScreen screen, Dimension<Integer> dim) {
        return new ControllerWidget<SimpleController<T>>(this, screen, dim) {
            @Override
            protected int getHoveredControlWidth() {
                return textRenderer.width(formatValue());
            }

            @Override
            protected int getUnhoveredControlWidth() {
                return getHoveredControlWidth();
            }

            @Override
            public boolean onMouseClicked(double mouseX, double mouseY, int button) {
                if (!isAvailable() || !isMouseOver(mouseX, mouseY)) return false;
                // A click on the row takes focus (so the arrow keys move a slider), and changes a toggle.
                if (onClick != null) option.requestSet(onClick.apply(option.pendingValue()));
                playDownSound();
                return true;
            }

            @Override
            public boolean onKeyPressed(int keyCode, int scanCode, int modifiers) {
                // Keys step the value of any available row, whether or not it has focus; YACL's
                // slider ignores the arrow keys unless it is focused.
                T next = onKey == null || !isAvailable() ? null : onKey.apply(option.pendingValue(), keyCode);
                if (next == null) return false;
                option.requestSet(next);
                return true;
            }
        };
    }
}
