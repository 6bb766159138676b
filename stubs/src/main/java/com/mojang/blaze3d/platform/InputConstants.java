// Stand-in for Blaze3D's InputConstants: keys by type and code, by name, and the keyboard state.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    private static final Map<String, Key> BY_NAME = new ConcurrentHashMap<>();
    /** Keys held down while there is no real window (what GLFW would report). */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();
    /** GLFW key codes by the names the game's options use. */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) NAMES.put(GLFW.GLFW_KEY_A + c - 'a', String.valueOf(c));
        for (int i = 0; i <= 9; i++) {
            NAMES.put(GLFW.GLFW_KEY_0 + i, String.valueOf(i));
            NAMES.put(GLFW.GLFW_KEY_KP_0 + i, "keypad." + i);
        }
        for (int i = 1; i <= 25; i++) NAMES.put(GLFW.GLFW_KEY_F1 + i - 1, "f" + i);
        Object[] named = {
            GLFW.GLFW_KEY_UNKNOWN, "unknown", GLFW.GLFW_KEY_SPACE, "space", GLFW.GLFW_KEY_APOSTROPHE, "apostrophe",
            GLFW.GLFW_KEY_COMMA, "comma", GLFW.GLFW_KEY_MINUS, "minus", GLFW.GLFW_KEY_PERIOD, "period",
            GLFW.GLFW_KEY_SLASH, "slash", GLFW.GLFW_KEY_SEMICOLON, "semicolon", GLFW.GLFW_KEY_EQUAL, "equal",
            GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket", GLFW.GLFW_KEY_BACKSLASH, "backslash",
            GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket", GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent",
            GLFW.GLFW_KEY_ESCAPE, "escape", GLFW.GLFW_KEY_ENTER, "enter", GLFW.GLFW_KEY_TAB, "tab",
            GLFW.GLFW_KEY_BACKSPACE, "backspace", GLFW.GLFW_KEY_INSERT, "insert", GLFW.GLFW_KEY_DELETE, "delete",
            GLFW.GLFW_KEY_RIGHT, "right", GLFW.GLFW_KEY_LEFT, "left", GLFW.GLFW_KEY_DOWN, "down", GLFW.GLFW_KEY_UP, "up",
            GLFW.GLFW_KEY_PAGE_UP, "page.up", GLFW.GLFW_KEY_PAGE_DOWN, "page.down", GLFW.GLFW_KEY_HOME, "home",
            GLFW.GLFW_KEY_END, "end", GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock", GLFW.GLFW_KEY_SCROLL_LOCK, "scroll.lock",
            GLFW.GLFW_KEY_NUM_LOCK, "num.lock", GLFW.GLFW_KEY_PRINT_SCREEN, "print.screen", GLFW.GLFW_KEY_PAUSE, "pause",
            GLFW.GLFW_KEY_KP_DECIMAL, "keypad.decimal", GLFW.GLFW_KEY_KP_DIVIDE, "keypad.divide",
            GLFW.GLFW_KEY_KP_MULTIPLY, "keypad.multiply", GLFW.GLFW_KEY_KP_SUBTRACT, "keypad.subtract",
            GLFW.GLFW_KEY_KP_ADD, "keypad.add", GLFW.GLFW_KEY_KP_ENTER, "keypad.enter", GLFW.GLFW_KEY_KP_EQUAL, "keypad.equal",
            GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift", GLFW.GLFW_KEY_LEFT_CONTROL, "left.control",
            GLFW.GLFW_KEY_LEFT_ALT, "left.alt", GLFW.GLFW_KEY_LEFT_SUPER, "left.win",
            GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift", GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control",
            GLFW.GLFW_KEY_RIGHT_ALT, "right.alt", GLFW.GLFW_KEY_RIGHT_SUPER, "right.win", GLFW.GLFW_KEY_MENU, "menu",
        };
        for (int i = 0; i < named.length; i += 2) NAMES.put((Integer) named[i], (String) named[i + 1]);
        NAMES.forEach((code, name) -> Type.KEYSYM.getOrCreate(code));
        for (int b = 0; b < 8; b++) Type.MOUSE.getOrCreate(b);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** A key by its name ("key.keyboard.f", "key.mouse.left"). */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) return key;
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix)) {
                try {
                    // Text after the prefix is used as the code as it stands, so an unregistered
                    // name such as key.mouse.9 gives button 9 (then named key.mouse.10), where
                    // Blaze3D subtracts one for mouse names; a non-numeric suffix ends in the
                    // IllegalArgumentException below instead of a NumberFormatException.
                    return type.getOrCreate(Integer.parseInt(name.substring(type.prefix.length() + 1)));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static boolean isKeyDown(long window, int key) {
        // With a window handle of 0 this stub answers from the keys set through setKeyDown, where
        // Blaze3D always asks GLFW.
        return window == 0L ? HELD.contains(key) : GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** What the window system does on a key event while there is no real window. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    /** Shows, hides or grabs the cursor and moves it; without a window only the mouse handler hears of it. */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
        if (window != 0L) {
            GLFW.glfwSetCursorPos(window, x, y);
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, cursorMode);
        }
        // This stub reports the move to cursorListener itself, even without a window, where
        // Blaze3D only makes the two GLFW calls above.
        cursorListener.move(window, x, y);
    }

    /** Where a cursor move is reported: the window's cursor-position callback, set by the client. */
    public interface CursorListener {
        void move(long window, double x, double y);
    }

    public static CursorListener cursorListener = (window, x, y) -> { };

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key != null) return key;
            String name = prefix + "." + (this == MOUSE ? mouseName(value) : this == KEYSYM ? keyName(value) : value);
            key = new Key(name, this, value);
            Key old = keys.putIfAbsent(value, key);
            if (old != null) return old;
            BY_NAME.putIfAbsent(name, key);
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static String mouseName(int button) {
        return switch (button) {
            case 0 -> "left";
            case 1 -> "right";
            case 2 -> "middle";
            default -> String.valueOf(button + 1);
        };
    }

    private static String keyName(int code) {
        String name = NAMES.get(code);
        return name != null ? name : String.valueOf(code);
    }
}
