package com.torrivio.cartridge.config;

/**
 * The Pocketron's screen colours for Game Boy games. A player's own setting.
 */
public enum PocketronPalette {

    /**
     * The settings file holds these constant names; coreValue is what the core receives.
     */
    LIME("lime"),
    GREYSCALE("greyscale"),
    OLIVE("olive"),
    TEAL("teal");

    /** The emulator core's name for the palette. */
    public final String coreValue;

    PocketronPalette(String coreValue) {
        this.coreValue = coreValue;
    }
}
