// Stand-in for Minecraft's WorldDataConfiguration: a new world's data packs and features (the defaults).
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
