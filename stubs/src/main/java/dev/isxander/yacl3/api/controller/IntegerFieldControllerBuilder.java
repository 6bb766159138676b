// Stand-in for YACL's IntegerFieldControllerBuilder: a number within a range, changed by one (arrow keys).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.controllers.SimpleController;

import net.minecraft.network.chat.Component;

public final class IntegerFieldControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    private IntegerFieldControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerFieldControllerBuilder create(Option<Integer> option) {
        return new IntegerFieldControllerBuilder(option);
    }

    public IntegerFieldControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        // No typing here, only steps of one, while YACL's integer field is typed into.
        return new SimpleController<>(option, v -> Component.literal(String.valueOf(v)), null,
                SimpleController.stepper(min, max, 1));
    }
}
