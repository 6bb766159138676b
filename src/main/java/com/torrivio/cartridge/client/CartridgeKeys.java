package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.torrivio.cartridge.config.CartridgeConfig;

import net.minecraft.network.chat.Component;

/** Keys resolved by name from the client settings. */
final class CartridgeKeys {
    private CartridgeKeys() {
    }

    /** A key by name; a missing or unknown name is no key at all. */
    static InputConstants.Key key(String name) {
        // A null name gives UNKNOWN instead of an exception.
        if (name == null) {
            return InputConstants.UNKNOWN;
        }
        try {
            // An unrecognised name throws IllegalArgumentException, which is turned into UNKNOWN
            // below.
            return InputConstants.getKey(name);
        } catch (IllegalArgumentException e) {
            return InputConstants.UNKNOWN;
        }
    }

    /** The big-view hotkey, read from the current settings. */
    static InputConstants.Key bigView() {
        // Read on every call, so a rebinding takes effect without reloading.
        return key(CartridgeConfig.client().bigViewKey);
    }

    static Component bigViewName() {
        return bigView().getDisplayName();
    }

    /** The keyboard key bound to the Pixelon "fire" button. */
    static InputConstants.Key fire() {
        return key(CartridgeConfig.client().pixelon.key("fire"));
    }
}
