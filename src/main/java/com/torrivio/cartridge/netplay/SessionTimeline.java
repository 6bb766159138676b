package com.torrivio.cartridge.netplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The session timeline: the confirmed input log, which ports are held, the
 * scheduled events and the session clock.
 *
 * <p>Pure logic, no peer messages and no emulator calls: callers turn the
 * segments it returns into feeds and the events into edits.
 */
public final class SessionTimeline {

    /** Session status. */
    public static final int ATTRACT = 0;
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;

    /** Timeline event flags, applied just before their frame is simulated. */
    public static final int EVENT_RESET = 1;
    public static final int EVENT_DISK_SWAP = 2;
    public static final int EVENT_LOAD = 4;
    public static final int EVENT_GUN = 8;       // a gun on port 1
    public static final int EVENT_PAD = 16;      // pads on every port

    /** Selects the devices: bit 5, with the word in bits 8-15 (see below). */
    public static final int EVENT_DEVICES = 32;

    /** Any event that changes the devices. */
    public static final int DEVICE_EVENTS = EVENT_GUN | EVENT_PAD | EVENT_DEVICES;

    /** Device field values, two bits per port in a devices word. */
    public static final int DEVICE_PAD = 0;
    public static final int DEVICE_GUN = 1;
    public static final int DEVICE_MOUSE = 2;

    /** A devices event selecting the given devices word. */
    public static int devicesEvent(int word) {
        // Example: word 4 (a gun on port 1) gives 32 | 0x400 = 0x420.
        return EVENT_DEVICES | (word & 0xFF) << 8;
    }

    /** The devices word an event selects: the word of a devices event, else a gun
     *  on port 1 for a gun event, else pads everywhere. */
    public static int devices(int flags) {
        if ((flags & EVENT_DEVICES) != 0) return (flags >> 8) & 0xFF;
        // A gun event yields DEVICE_GUN in port 1's field, i.e. word 4.
        return (flags & EVENT_GUN) != 0 ? (DEVICE_GUN << 2) : DEVICE_PAD;
    }

    /** One port's field in a devices word. */
    public static int device(int word, int port) { return (word >> (2 * port)) & 3; }

    /** The bits of an event word that a device event replaces. */
    public static final int DEVICE_BITS = 0xFF38;

    /** Merge an event into an existing event word; a device event replaces the
     *  earlier device bits. */
    private static int merge(int was, int event) {
        // So a later device event on the same frame wins. Example: 0x421 merged with EVENT_PAD
        // gives 1 | 16 = 17.
        return (event & DEVICE_EVENTS) != 0 ? (was & ~DEVICE_BITS) | event : was | event;
    }

    /** Frames of zero input kept ahead of the clock in attract mode. */
    static final int ATTRACT_LEAD = 6;

    private final InputLog log;
    private final TreeMap<Integer, Integer> events = new TreeMap<>();
    private final double fps;
    private final boolean[] held;
    private final int[] start;

    private boolean everHeld;
    // The clock: anchorFrame is the position at anchorNanos; while running it
    // advances at fps, otherwise it stays at anchorFrame.
    private boolean watched;
    private boolean running;
    private double anchorFrame;
    private long anchorNanos;

    public SessionTimeline(int baseFrame, boolean everHeld, double fps, int ports) {
        this.log = new InputLog(baseFrame, ports);
        this.held = new boolean[ports];
        this.start = new int[ports];
        this.everHeld = everHeld;
        this.fps = fps;
        this.anchorFrame = baseFrame;
    }

    public double fps() { return fps; }
    public int ports() { return held.length; }
    public int status() {
        for (boolean h : held) if (h) return RUNNING;
        return everHeld ? PAUSED : ATTRACT;
    }
    public boolean everHeld() { return everHeld; }
    public boolean held(int port) { return held[port]; }
    public int start(int port) { return start[port]; }
    public int base() { return log.base(); }
    public int confirmed() { return log.confirmed(); }
    public int next(int port) { return log.next(port); }

    // --- The clock -------------------------------------------------------------

    /** The present position on the clock, in frames. */
    public double present(long now) {
        // Example: at 60 fps, half a second after the anchor adds 30 frames.
        return running ? anchorFrame + (now - anchorNanos) * fps / 1e9 : anchorFrame;
    }

    /** Sets whether the session is watched; the clock runs only while watched and
     *  not paused. */
    public void setWatched(boolean watched, long now) {
        this.watched = watched;
        updateClock(now);
    }

    /** Moves the clock's anchor forward by `nanos`, so that time does not count. */
    public void skipTime(long nanos) {
        // Has effect only while running. A stopped clock reads anchorFrame alone, and resuming
        // resets anchorNanos.
        anchorNanos += nanos;
    }

    private void updateClock(long now) {
        boolean run = watched && status() != PAUSED;
        // No change in state keeps the anchor, so repeated calls do not restart timing.
        if (run == running) return;
        if (run) {
            // Resume no earlier than the frame after the confirmed edge.
            anchorFrame = Math.max(anchorFrame, confirmed() + 1);
            anchorNanos = now;
        } else {
            // Freeze at the position reached.
            anchorFrame = present(now);
        }
        running = run;
    }

    // --- Inputs ----------------------------------------------------------------

    /**
     * Accept one port's input block at `from`. Returns the part actually
     * appended to the log, or null when the port isn't held or the block
     * doesn't reach past the log's end (or starts after it).
     */
    public Segment accept(int port, int from, int[] buttons) {
        if (!held[port]) return null;
        int next = log.next(port);
        int end = from + buttons.length;
        // The prefix before next is already logged and is dropped. Example: from 10 with 5 buttons
        // and next 12 appends and returns 3 buttons at 12.
        if (from > next || end <= next) return null;
        int offset = next - from;
        log.append(port, next, buttons, offset, buttons.length - offset);
        int[] accepted = new int[buttons.length - offset];
        System.arraycopy(buttons, offset, accepted, 0, accepted.length);
        return new Segment(port, next, accepted);
    }

    /**
     * Every unheld port, brought level with the furthest held port using zero
     * input. Empty when no port is held.
     */
    public List<Segment> fillUnheld() {
        List<Segment> out = new ArrayList<>();
        int target = Integer.MIN_VALUE;
        for (int p = 0; p < held.length; p++)
            if (held[p]) target = Math.max(target, log.next(p));
        // No held port means there is nothing to level against.
        if (target == Integer.MIN_VALUE) return out;
        for (int p = 0; p < held.length; p++)
            if (!held[p]) fill(p, target, out);
        return out;
    }

    /** Attract filler: while in attract mode with the clock running, every port
     *  gets zeros up to ATTRACT_LEAD frames past the clock. */
    public List<Segment> fillByClock(long now) {
        List<Segment> out = new ArrayList<>();
        if (status() != ATTRACT || !running) return out;
        // Example: present 100.4 gives target 107, so logs reach frame 106.
        int target = (int) Math.floor(present(now)) + ATTRACT_LEAD + 1;
        for (int p = 0; p < held.length; p++) fill(p, target, out);
        return out;
    }

    private void fill(int port, int target, List<Segment> out) {
        int from = log.next(port);
        if (target <= from) return;
        log.appendZeros(port, target - from);
        out.add(new Segment(port, from, new int[target - from]));
    }

    /**
     * Claim a port: its input starts at least `lead` frames after the present and
     * no earlier than any port's log end; the gap and every unheld port are
     * filled with zeros.
     */
    public List<Segment> take(int port, long now, int lead) {
        everHeld = true;
        held[port] = true;
        // The clock is updated first, so present() reflects a clock that may have just started.
        updateClock(now);
        // Starting no earlier than any log end keeps the claim off input that is already logged.
        int from = Math.max(log.maxNext(), (int) Math.ceil(present(now)) + lead);
        start[port] = from;
        List<Segment> out = new ArrayList<>();
        fill(port, from, out);
        // The port is already held, so fillUnheld levels the other ports with this one's new end.
        out.addAll(fillUnheld());
        return out;
    }

    /** Release the port. If it was the last one held, the session pauses. */
    public List<Segment> release(int port, long now) {
        held[port] = false;
        // Releasing the last port makes the status PAUSED, which stops and freezes the clock.
        updateClock(now);
        return fillUnheld();
    }

    // --- Timeline events -------------------------------------------------------

    /**
     * Schedule an event at least `lead` frames ahead of the present and no
     * earlier than any port's log end; returns its frame. A reset while paused
     * returns the session to attract mode.
     */
    public int schedule(int event, long now, int lead) {
        if (event == EVENT_RESET && status() == PAUSED) {
            // Clearing everHeld turns the status to ATTRACT, and the clock resumes if the session
            // is watched.
            everHeld = false;
            updateClock(now);
        }
        // No earlier than any port's log end, so the event never falls on a frame already logged
        // for any port.
        int frame = Math.max(log.maxNext(), (int) Math.ceil(present(now)) + lead);
        events.merge(frame, event, SessionTimeline::merge);
        return frame;
    }

    /** While paused, fills every port with zeros up to `frame`. */
    public List<Segment> fillPausedTo(int frame) {
        List<Segment> out = new ArrayList<>();
        if (status() != PAUSED) return out;
        for (int p = 0; p < held.length; p++) fill(p, frame, out);
        return out;
    }

    /** While running with a port held, keeps the clock at most `window` frames
     *  past the confirmed edge. */
    public void clamp(long now, int window) {
        if (!running || status() != RUNNING) return;
        // Example: confirmed 200, window 8 holds the clock at 209 at most.
        double limit = confirmed() + 1 + window;
        if (present(now) > limit) {
            anchorFrame = limit;
            anchorNanos = now;
        }
    }

    /** Merge an event into the timeline at a frame. */
    public void mark(int frame, int event) {
        // Unlike schedule(), no lead or log-end limit applies.
        events.merge(frame, event, SessionTimeline::merge);
    }

    // --- Re-basing -------------------------------------------------------------

    /**
     * Re-base the timeline to a frame: drop inputs and events before it, keeping
     * the device setup in force as an event at that frame unless it already has
     * a device event.
     */
    public void rebase(int at) {
        // The device bits of the latest device event before the new base.
        int before = 0;
        // Each device event replaces the previous device bits, so the loop ends with the latest
        // one's bits.
        for (int flags : events.headMap(at).values())
            if ((flags & DEVICE_EVENTS) != 0)
                before = (before & ~DEVICE_BITS) | (flags & DEVICE_BITS);
        log.dropBefore(at);
        events.headMap(at).clear();
        // A device event already at `at` defines the setup and is left as it is.
        if (before != 0 && (events.getOrDefault(at, 0) & DEVICE_EVENTS) == 0)
            mark(at, before & DEVICE_BITS);
    }

    // --- Segments (catch-up / re-basing) ---------------------------------------

    /** Each port's logged input from `from` (or the log's base, if later) on. */
    public List<Segment> segmentsFrom(int from) {
        List<Segment> out = new ArrayList<>();
        for (int p = 0; p < held.length; p++) {
            int f = Math.max(from, log.base());
            int[] b = log.copy(p, f);
            // Ports with nothing logged from f on are left out.
            if (b.length > 0) out.add(new Segment(p, f, b));
        }
        return out;
    }

    /** A view of the events from a frame on. */
    public Map<Integer, Integer> eventsFrom(int from) {
        // A live view: later changes to the events show through it.
        return events.tailMap(from, true);
    }
}
