package com.torrivio.cartridge.client;

/**
 * Mirrors one session's server clock, in emulated frames.
 *
 * <p>Each sample is blended in at a fixed gain, so one noisy RTT sample moves the clock only
 * slightly; estimates that are far off (or the first one) are taken over directly.
 */
final class SessionClock {
    /** A real-time estimate this far off (in frames) is taken as a snap rather than a slew. */
    private static final double SNAP_FRAMES = 15.0;
    /** Blend gain for ordinary samples. */
    private static final double EASE = 0.1;

    private final double fps;
    private double base = Double.NaN;
    private long baseNanos;

    /** @param fps the session's frames per second */
    SessionClock(double fps) {
        this.fps = fps;
    }

    boolean known() {
        return !Double.isNaN(base);
    }

    /** Present time right now, in fractional frames on the server timeline. */
    double present(long now) {
        // Elapsed nanoseconds become frames; 0.5 s at 60 fps adds 30.
        return base + (now - baseNanos) * fps / 1e9;
    }

    /**
     * Folds one heartbeat: the server's present-time claim, advanced by half the round-trip time
     * and by the time elapsed since the packet was received.
     */
    void sample(double serverPresent, long receivedNanos, long rttNanos, long now) {
        // Example: at 60 fps, a 40 ms RTT plus 10 ms since receipt adds (20 + 10) ms × 60 = 1.8
        // frames.
        double estimate = serverPresent + (rttNanos / 2.0 + (now - receivedNanos)) * fps / 1e9;
        // 15 frames is a quarter second at 60 fps.
        if (!known() || Math.abs(estimate - present(now)) > SNAP_FRAMES) {
            base = estimate;
            baseNanos = now;
        } else {
            // Only base moves, by 10% of the error: an estimate 5 frames ahead shifts the clock
            // 0.5 frames.
            base += (estimate - present(now)) * EASE;
        }
    }
}
