package com.torrivio.cartridge.block;

import net.minecraft.util.StringRepresentable;

/** How a flat-panel TV is fixed: stood on the floor, or hung on the wall behind it. */
public enum DisplayMount implements StringRepresentable {
    /**
     * These names are the stored blockstate values; renaming them changes saved states.
     */
    STAND("stand"),
    WALL("wall");

    private final String name;

    DisplayMount(final String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
