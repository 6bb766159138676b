// Stand-in for Minecraft's Mth.
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /**
     * Exact Math.sin, unlike the game's table lookup.
     */
    public static float sin(float radians) { return (float) Math.sin(radians); }

    public static float cos(float radians) { return (float) Math.cos(radians); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(float t, float a, float b) {
        float d = ((b - a) % 360f + 540f) % 360f - 180f;
        return a + t * d;
    }
}
