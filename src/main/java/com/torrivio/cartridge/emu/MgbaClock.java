package com.torrivio.cartridge.emu;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sets mGBA's real-time clock to a fixed emulated time by editing its savestate.
 *
 * <p>After the core's own state comes a table of 16-byte entries (tag, size, offset), ended
 * by a zero tag. The RTC entry points at a block whose first int is the clock mode and whose
 * long at byte 8 is the time it starts from.</p>
 */
public final class MgbaClock
{
    /** The time the emulated clock starts from, in milliseconds since the epoch. */
    public static final long START_MILLIS = 985_132_800_000L;

    /** Where the table starts in a GBA savestate. */
    static final int GBA_STATE_SIZE = 0x61000;

    private static final int TAG_RTC = 0x4;
    /** The clock mode that runs from a fixed start time. */
    private static final int MODE_FAKE_EPOCH = 2;
    /** Tag, size and offset of one table entry. */
    private static final int HEADER = 16;

    private MgbaClock() {}

    /**
     * Set the core's clock to {@link #START_MILLIS} by rewriting its state.
     *
     * @throws IOException if the state carries no clock to set
     */
    public static void useEmulatedTime(HostProcess host) throws IOException
    {
        byte[] state = host.serialize();
        // The entry table starts right after the fixed-size GBA core state.
        if (!patch(state, GBA_STATE_SIZE))
        {
            throw new IOException("mGBA's savestate has no clock to set");
        }
        // patch edited the array in place, so the same bytes go back to the core.
        host.unserialize(state);
    }

    static boolean patch(byte[] state, int coreStateSize)
    {
        ByteBuffer b = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        // Steps one 16-byte entry at a time, and stops once fewer than 16 bytes remain.
        for (int at = coreStateSize; at + HEADER <= state.length; at += HEADER)
        {
            int tag = b.getInt(at);
            int size = b.getInt(at + 4);
            long offset = b.getLong(at + 8);
            if (tag == 0)
            {
                // A zero tag ends the table, so nothing after it is looked at.
                return false;
            }
            // The block must lie wholly inside the state. That also makes the int casts below
            // exact.
            if (tag == TAG_RTC && size >= 16
                    && offset >= 0 && offset + 16 <= state.length)
            {
                // Block layout: mode (int), an int set to 0 at +4, and the start time (long) at
                // +8.
                b.putInt((int) offset, MODE_FAKE_EPOCH);
                b.putInt((int) offset + 4, 0);
                b.putLong((int) offset + 8, START_MILLIS);
                return true;
            }
        }
        return false;
    }

    /**
     * The clock's {@code {mode, start time}} read back out, or {@code null} where no RTC entry
     * is found.
     */
    static long[] read(byte[] state, int coreStateSize)
    {
        ByteBuffer b = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = coreStateSize; at + HEADER <= state.length; at += HEADER)
        {
            int tag = b.getInt(at);
            long offset = b.getLong(at + 8);
            if (tag == 0)
            {
                return null;
            }
            if (tag == TAG_RTC)
            {
                // The mode int is widened to long to share the array with the start time.
                return new long[] { b.getInt((int) offset), b.getLong((int) offset + 8) };
            }
        }
        return null;
    }
}
