// Stand-in for YACL's LabelOption: a line of text among the options.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.controllers.SimpleController;

import net.minecraft.network.chat.Component;

public class LabelOption extends Option<Component> {
    private LabelOption(Component label) {
        super(label, OptionDescription.EMPTY, Binding.generic(label, () -> label, v -> { }), true,
                option -> new SimpleController<>(option, v -> v, null, null));
    }

    public static LabelOption create(Component label) {
        return new LabelOption(label);
    }
}
