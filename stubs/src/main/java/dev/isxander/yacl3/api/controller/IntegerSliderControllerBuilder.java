// Stand-in for YACL's IntegerSliderControllerBuilder: a value within a range, moved by steps (arrow keys).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.controllers.SimpleController;

import net.minecraft.network.chat.Component;

public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    /**
     * Range and step default to 0 to Integer.MAX_VALUE by 1 in this stub; YACL's slider builder
     * throws at build unless range and step were set.
     */
    private int min;
    private int max = Integer.MAX_VALUE;
    private int step = 1;
    private ValueFormatter<Integer> formatter = v -> Component.literal(String.valueOf(v));

    private IntegerSliderControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder(option);
    }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(Integer step) {
        this.step = step;
        return this;
    }

    public IntegerSliderControllerBuilder formatValue(ValueFormatter<Integer> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        return new SimpleController<>(option, formatter::format, null, SimpleController.stepper(min, max, step));
    }
}
