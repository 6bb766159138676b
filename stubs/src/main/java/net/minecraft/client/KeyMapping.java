// Stand-in for Minecraft's KeyMapping: a named binding of a key, pressed or not.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Whether this binding's key is the given key code (or, for scancode bindings, scan code). */
    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    /** A key event reaching the bindings (no screen open). */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) {
                mapping.down = down;
                if (down) mapping.clickCount++;
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.down = false;
            mapping.clickCount = 0;
        }
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }
}
