// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat shows.
package net.minecraft.network.chat;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> type) {
        return action == type ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && action == e.action && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT exists in this stub; Minecraft's HoverEvent also has SHOW_ITEM and
         * SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override public String toString() { return name; }
    }
}
