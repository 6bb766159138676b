package com.torrivio.cartridge.emu;

/**
 * A Nintendo 64 pad in a single 32-bit port word: bits 0–15 are the digital buttons below,
 * bits 16–23 the stick X and 24–31 its Y, both as signed bytes.
 */
public final class N64Pad
{
    public static final int A = 1;
    public static final int B = 1 << 1;
    public static final int L = 1 << 2;
    public static final int START = 1 << 3;
    public static final int UP = 1 << 4;
    public static final int DOWN = 1 << 5;
    public static final int LEFT = 1 << 6;
    public static final int RIGHT = 1 << 7;
    public static final int C_DOWN = 1 << 8;
    public static final int C_UP = 1 << 9;
    public static final int C_LEFT = 1 << 10;
    public static final int C_RIGHT = 1 << 11;
    public static final int Z = 1 << 12;
    public static final int R = 1 << 13;

    private N64Pad() {}

    /**
     * @param buttons any combination of the constants above
     * @param x       stick X, {@code -1} to {@code 1}
     * @param y       stick Y, {@code -1} to {@code 1}
     */
    public static int encode(int buttons, float x, float y)
    {
        return (buttons & 0xFFFF)
                | ((axis(x) & 0xFF) << 16)
                | ((axis(y) & 0xFF) << 24);
    }

    /** Positive full-scale is 127 and negative is -128. */
    private static int axis(float v)
    {
        float clamped = Math.max(-1f, Math.min(1f, v));
        // Scaled by sign so both ends reach the full byte range. Example: 0.5 gives round(63.5) =
        // 64. NaN passes through the clamp and rounds to 0.
        return Math.round(clamped * (v < 0 ? 128 : 127));
    }

    public static int stickX(int input)
    {
        // The byte cast sign-extends, so 0x80 in bits 16–23 reads back as -128.
        return (byte) (input >> 16);
    }

    public static int stickY(int input)
    {
        return (byte) (input >> 24);
    }
}
