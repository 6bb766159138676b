package com.torrivio.cartridge.netplay;

/** A run of one port's buttons, starting at a frame. */
public record Segment(int port, int start, int[] buttons) {
    /**
     * Exclusive: start 10 with 3 buttons ends at 13.
     */
    public int end() {
        return start + buttons.length;
    }
}
