package com.torrivio.cartridge.emu;

/**
 * Packs a mouse's per-frame motion and buttons into one input word: two 7-bit signed
 * deltas and two buttons.
 */
public final class Mouse
{
    /** The largest positive step per frame. */
    public static final int MAX_STEP = 63;

    // Buttons sit above the two 7-bit axes.
    private static final int LEFT = 1 << 14;
    private static final int RIGHT = 1 << 15;

    private Mouse() {}

    /** {@code dx} and {@code dy} are this frame's motion, clamped to what seven bits hold. */
    public static int encode(int dx, int dy, boolean left, boolean right)
    {
        // Two's complement in 7 bits: dx=-1 becomes 0x7F, and dy=-64 becomes 0x40 << 7.
        int bits = (clamp(dx) & 0x7F) | ((clamp(dy) & 0x7F) << 7);
        if (left)
        {
            bits |= LEFT;
        }
        if (right)
        {
            bits |= RIGHT;
        }
        return bits;
    }

    /** Limits a delta to the 7-bit signed range, -64 to {@link #MAX_STEP}. */
    public static int clamp(int d)
    {
        return Math.clamp(d, -64, MAX_STEP);
    }
}
