// Stand-in for YACL's ConfigCategory: a tab of option groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record ConfigCategory(Component name, List<Component> tooltip, List<OptionGroup> groups) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Name is empty unless set in this stub; YACL's builder throws at build when no name was
         * given.
         */
        private Component name = Component.empty();
        private final List<Component> tooltip = new ArrayList<>();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder tooltip(Component... tooltip) {
            this.tooltip.addAll(List.of(tooltip));
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public ConfigCategory build() {
            return new ConfigCategory(name, List.copyOf(tooltip), List.copyOf(groups));
        }
    }
}
