// Stand-in for Minecraft's WorldDimensions: the dimensions of a new world.
package net.minecraft.world.level.levelgen;

/**
 * Empty here; Minecraft's record holds the map of dimension stems.
 */
public record WorldDimensions() {
}
