// Stand-in for YACL's YetAnotherConfigLib: a config made of categories, with a save action, shown as a YACLScreen.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction,
                                  Consumer<YACLScreen> initConsumer) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public Screen generateScreen(@Nullable Screen parent) {
        return new YACLScreen(this, parent);
    }

    public static final class Builder {
        /**
         * Title is empty unless set in this stub; YACL's builder throws at build when no title was
         * given.
         */
        private Component title = Component.empty();
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable save = () -> { };
        private Consumer<YACLScreen> init = screen -> { };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable save) {
            this.save = save;
            return this;
        }

        public Builder screenInit(Consumer<YACLScreen> init) {
            this.init = init;
            return this;
        }

        public YetAnotherConfigLib build() {
            if (categories.isEmpty()) throw new IllegalStateException("No categories");
            return new YetAnotherConfigLib(title, List.copyOf(categories), save, init);
        }
    }
}
