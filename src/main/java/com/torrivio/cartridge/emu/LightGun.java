package com.torrivio.cartridge.emu;

/**
 * Packs a light gun's aim and trigger into one input word: x in the low byte, half of y in
 * the next seven bits, and the trigger in bit 15.
 */
public final class LightGun
{
    /** The screen the coordinates are given in. */
    public static final int WIDTH = 256;
    public static final int HEIGHT = 240;

    private static final int OFFSCREEN_Y = 0x7F;
    private static final int TRIGGER = 1 << 15;

    private LightGun() {}

    /**
     * @param x 0–255, or anything outside to point off screen
     * @param y 0–239 under the same rule; stored halved
     */
    public static int encode(int x, int y, boolean trigger)
    {
        boolean onScreen = x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT;
        // << binds tighter than |. Example: x=10, y=101 gives 10 | (50 << 8) = 12810. The largest
        // on-screen y, 239, halves to 119, so 0x7F never comes from an on-screen aim. Off screen,
        // the x bits are 0.
        int bits = onScreen ? x | (y / 2) << 8 : OFFSCREEN_Y << 8;
        return trigger ? bits | TRIGGER : bits;
    }

    /** The word for a gun pointed off screen. */
    public static int offscreen(boolean trigger)
    {
        return encode(-1, -1, trigger);
    }

    public static boolean trigger(int bits)
    {
        return (bits & TRIGGER) != 0;
    }
}
