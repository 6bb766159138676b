// Stand-in for Minecraft's Util.
package net.minecraft;

public final class Util {
    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
