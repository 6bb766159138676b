package com.torrivio.cartridge.netplay;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One blob for a linked game's whole save set: each entry is stored as its
 * length followed by its bytes.
 */
public final class LinkedSaves {

    private LinkedSaves() {}

    public static byte[] pack(List<byte[]> entries) {
        int size = 0;
        for (byte[] entry : entries) size += 4 + entry.length;
        // Each entry takes a four-byte big-endian length plus its bytes, so entries of 3 and 0
        // bytes pack to 4+3+4 = 11 bytes.
        ByteBuffer out = ByteBuffer.allocate(size);
        for (byte[] entry : entries) out.putInt(entry.length).put(entry);
        return out.array();
    }

    /**
     * Splits a packed set back into exactly {@code count} entries, or null when
     * the bytes do not say so — lengths run past the data, there are fewer
     * entries, or bytes trail the last one.
     */
    public static List<byte[]> unpack(byte[] packed, int count) {
        ByteBuffer in = ByteBuffer.wrap(packed);
        List<byte[]> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (in.remaining() < 4) return null;
            int n = in.getInt();
            // Negative or overlong lengths fail before allocating, so no entry exceeds the input
            // size.
            if (n < 0 || n > in.remaining()) return null;
            byte[] entry = new byte[n];
            in.get(entry);
            entries.add(entry);
        }
        // Trailing bytes fail the whole set. With count 0, only an empty array unpacks.
        return in.hasRemaining() ? null : entries;
    }
}
