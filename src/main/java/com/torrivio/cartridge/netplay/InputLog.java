package com.torrivio.cartridge.netplay;

import java.util.Arrays;

/**
 * Per-port input frames on a shared timeline starting at {@link #base()}.
 * {@link #dropBefore} trims old frames.
 */
public final class InputLog {

    /** Growable store per port, indexed by {@code frame - base}. */
    private final int[][] data;
    /**
     * size[p] counts the frames stored for port p, and frame f lives at data[p][f - base]. Ports
     * may differ in length but share one base.
     */
    private final int[] size;
    private int base;

    public InputLog(int firstFrame, int ports) {
        base = firstFrame;
        data = new int[ports][];
        size = new int[ports];
        for (int p = 0; p < ports; p++) data[p] = new int[256];
    }

    public int ports() {
        return data.length;
    }

    public int base() {
        return base;
    }

    /** One past the last frame present for {@code port}. */
    public int next(int port) {
        return base + size[port];
    }

    /** The last frame present on ALL ports. */
    public int confirmed() {
        // An empty port gives base - 1 here. A log with zero ports gives Integer.MAX_VALUE.
        int c = Integer.MAX_VALUE;
        for (int p = 0; p < data.length; p++) c = Math.min(c, next(p) - 1);
        return c;
    }

    /** One past the last frame present on ANY port. */
    public int maxNext() {
        // Starting at base makes an all-empty log report base.
        int m = base;
        for (int p = 0; p < data.length; p++) m = Math.max(m, next(p));
        return m;
    }

    public boolean has(int port, int frame) {
        return frame >= base && frame < next(port);
    }

    /** The input frame on {@code port}. Throws outside {@code [base, next)}. */
    public int get(int port, int frame) {
        if (!has(port, frame)) {
            throw new IndexOutOfBoundsException("frame " + frame + " of port " + port);
        }
        return data[port][frame - base];
    }

    /** The last frame on {@code port}, or 0 when it has none yet. */
    public int last(int port) {
        // The 0 for "none yet" looks the same as a stored zero frame.
        return size[port] > 0 ? data[port][size[port] - 1] : 0;
    }

    /**
     * Appends frames for {@code port} starting at {@code start}, which must be
     * exactly where that port ends.
     */
    public void append(int port, int start, int[] frames, int from, int count) {
        // Frames must be contiguous, so gaps and overlaps are refused. With base 100 and 5 frames
        // stored, the next append must start at 105.
        if (start != next(port)) {
            throw new IllegalArgumentException(
                    "port " + port + " continues at " + next(port) + ", not " + start);
        }
        ensure(port, size[port] + count);
        System.arraycopy(frames, from, data[port], size[port], count);
        size[port] += count;
    }

    /** Appends {@code count} zero frames to {@code port}. */
    public void appendZeros(int port, int count) {
        ensure(port, size[port] + count);
        Arrays.fill(data[port], size[port], size[port] + count, 0);
        size[port] += count;
    }

    /**
     * Copies {@code port}'s frames {@code [from, next)}. Frames before
     * {@link #base} are gone and are not returned.
     */
    public int[] copy(int port, int from) {
        // With base 100, from 90 gives index 0 and from 103 gives index 3.
        int start = Math.max(from, base) - base;
        if (start >= size[port]) return new int[0];
        return Arrays.copyOfRange(data[port], start, size[port]);
    }

    /** Discards frames below {@code frame} on every port. */
    public void dropBefore(int frame) {
        // The base never moves backward.
        if (frame <= base) return;
        int shift = frame - base;
        for (int p = 0; p < data.length; p++) {
            // A port shorter than the shift empties, but the base still advances. With base 100, 3
            // frames and dropBefore(110), next() becomes 110, and appends must start there.
            int keep = Math.max(0, size[p] - shift);
            if (keep > 0) System.arraycopy(data[p], shift, data[p], 0, keep);
            size[p] = keep;
        }
        base = frame;
    }

    private void ensure(int port, int capacity) {
        if (capacity > data[port].length) {
            // Doubling keeps appends amortised constant time. Growth reaches at least the
            // requested capacity.
            data[port] = Arrays.copyOf(data[port], Math.max(capacity, data[port].length * 2));
        }
    }
}
