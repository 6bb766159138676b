// Stand-in for YACL's Option: a named value with a binding to the config and a pending (unsaved) value.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final Binding<T> binding;
    private final boolean available;
    private final Controller<T> controller;
    private T pendingValue;

    protected Option(Component name, OptionDescription description, Binding<T> binding, boolean available,
                     Function<Option<T>, Controller<T>> controller) {
        this.name = name;
        this.description = description;
        this.binding = binding;
        this.available = available;
        this.pendingValue = binding.getValue();
        this.controller = controller.apply(this);
    }

    public static <T> Builder<T> createBuilder(Class<T> type) {
        return new Builder<>();
    }

    public Component name() {
        return name;
    }

    public OptionDescription description() {
        return description;
    }

    public Controller<T> controller() {
        return controller;
    }

    public boolean available() {
        return available;
    }

    public T pendingValue() {
        return pendingValue;
    }

    /**
     * Any value, null included, is stored and no listener is told in this stub; YACL's requestSet
     * rejects null and notifies the option's listeners.
     */
    public void requestSet(T value) {
        pendingValue = value;
    }

    public boolean changed() {
        return !Objects.equals(pendingValue, binding.getValue());
    }

    /** Writes the pending value through the binding; whether it changed anything. */
    public boolean applyValue() {
        if (!changed()) return false;
        binding.setValue(pendingValue);
        return true;
    }

    public static final class Builder<T> {
        /**
         * Name is empty unless set in this stub; YACL's option builder throws at build when no
         * name was given.
         */
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private Binding<T> binding;
        private boolean available = true;
        private Function<Option<T>, Controller<T>> controller;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(Binding<T> binding) {
            this.binding = binding;
            return this;
        }

        /**
         * The default is dropped by this stub's Binding.generic; YACL keeps it as the value a
         * reset to default restores.
         */
        public Builder<T> binding(T def, Supplier<T> getter, Consumer<T> setter) {
            return binding(Binding.generic(def, getter, setter));
        }

        public Builder<T> controller(Function<Option<T>, ? extends ControllerBuilder<T>> builder) {
            this.controller = option -> builder.apply(option).build();
            return this;
        }

        public Builder<T> customController(Function<Option<T>, ? extends Controller<T>> controller) {
            this.controller = controller::apply;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Option<T> build() {
            if (binding == null) throw new IllegalStateException("Option " + name.getString() + " has no binding");
            if (controller == null) throw new IllegalStateException("Option " + name.getString() + " has no controller");
            return new Option<>(name, description, binding, available, controller);
        }
    }
}
