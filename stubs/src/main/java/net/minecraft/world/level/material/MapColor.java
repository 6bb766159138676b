// Stand-in for Minecraft's MapColor.
package net.minecraft.world.level.material;

public record MapColor(int id, int col) {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
}
