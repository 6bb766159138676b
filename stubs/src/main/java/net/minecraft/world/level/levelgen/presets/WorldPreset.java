// Stand-in for Minecraft's WorldPreset: a kind of new world (flat, normal...).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    /**
     * Always empty here; Minecraft's builds the preset's dimension stems.
     */
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions();
    }
}
