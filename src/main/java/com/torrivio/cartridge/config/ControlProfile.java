package com.torrivio.cartridge.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A player's bindings for one control set: which key drives each of a console's buttons, and
 * which gamepad input is the same button. The keys sit as Minecraft's key names, the inputs
 * as {@link GamepadInput}.
 */
public final class ControlProfile {

    /** The key driving each button, by the button's name. */
    public Map<String, String> keys = new LinkedHashMap<>();

    /** The gamepad input that is each button, by the button's name. */
    public Map<String, GamepadInput> pad = new LinkedHashMap<>();

    /** Whether the left stick presses the d-pad. */
    public boolean leftStickAsDpad = true;

    public String key(String button) {
        return keys.getOrDefault(button, ControlSet.NO_KEY);
    }

    public GamepadInput pad(String button) {
        return pad.getOrDefault(button, GamepadInput.NONE);
    }

    /**
     * Keeps the profile in step with its set: a button missing from the profile gets the
     * set's default key and input, a blank key becomes no key, and buttons the set doesn't
     * have are dropped.
     */
    ControlProfile fill(ControlSet controls) {
        if (keys == null) keys = new LinkedHashMap<>();
        if (pad == null) pad = new LinkedHashMap<>();
        // A fresh map carries the set's own order.
        Map<String, String> keysInOrder = new LinkedHashMap<>();
        Map<String, GamepadInput> padInOrder = new LinkedHashMap<>();
        for (ControlSet.Button button : controls.buttons()) {
            // containsKey rather than a null check: a button saved with a null key stays unbound
            // instead of getting its default.
            String key = keys.containsKey(button.name()) ? keys.get(button.name()) : button.key();
            keysInOrder.put(button.name(), key == null || key.isBlank() ? ControlSet.NO_KEY : key);
            // Buttons with no default input get no pad entry at all, so any saved input for them
            // is dropped.
            if (button.pad() == null) continue;
            GamepadInput input = pad.containsKey(button.name()) ? pad.get(button.name()) : button.pad();
            padInOrder.put(button.name(), input == null ? GamepadInput.NONE : input);
        }
        // Replacing the maps drops buttons the set doesn't have and puts the rest in the set's
        // order.
        keys = keysInOrder;
        pad = padInOrder;
        return this;
    }
}
