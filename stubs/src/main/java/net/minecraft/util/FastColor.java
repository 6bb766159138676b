// Stand-in for Minecraft's FastColor.
package net.minecraft.util;

public final class FastColor {
    public static final class ARGB32 {
        public static int opaque(int rgb) { return rgb | 0xFF000000; }
    }
}
