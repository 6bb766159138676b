package com.torrivio.cartridge.netplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Runs the emulator over the input log, with per-frame savestates and rollback. */
public final class RollbackEngine {

    /** Run flags passed to the emulator. */
    public static final int RENDER_LAST_ONLY = 1;
    public static final int MUTE = 2;
    public static final int NO_VIDEO = 4;

    /** The subset of the emulator the engine drives. */
    public interface Emulator {
        /**
         * perFrame holds frames times ports words, frame-major, as effectiveInputs builds them.
         */
        void run(int frames, int runFlags, int[] perFrame) throws IOException;
        byte[] serialize() throws IOException;
        void unserialize(byte[] state) throws IOException;
        void reset() throws IOException;       // power cycle
        long checksum() throws IOException;
        byte[] sram() throws IOException;      // battery save RAM
        void setDevices(int v) throws IOException;
    }

    /** The timeline cannot be reproduced: a savestate it needs is missing. */
    public static final class DesyncException extends IOException {
        public DesyncException(String message) {
            super(message);
        }
    }

    /** A savestate labelled with the frame it belongs to. */
    public record Snapshot(int frame, byte[] state) {}

    // Timeline events are SessionTimeline.EVENT_* bits; several can land on one
    // frame and merge into a single word.
    //
    // Each event takes effect just before its frame runs. A load applies before a
    // reset on the same frame.
    private final TreeMap<Integer, Integer> events = new TreeMap<>();
    // Button words overlaid after a disk-swap event:
    // {first step, last step, buttons}, in frames since the event.
    private static final int[][] DISK_SWAP = {
        { 0, 2, 0x800 },
        { 45, 47, 0x400 },
        { 52, 54, 0x800 },
    };
    /** Frames after a disk-swap event that its button sequence can still cover. */
    private static final int DISK_SWAP_FRAMES = 60;
    /** Events that change the machine's state; a confirmed run stops short of them
     *  so they apply at the start of a run. */
    private static final int STATE_EVENTS = SessionTimeline.EVENT_RESET
                    | SessionTimeline.EVENT_LOAD | SessionTimeline.DEVICE_EVENTS;

    private final Emulator emu;
    private final InputLog log;

    // Per simulated unconfirmed frame: the input used for each port, followed by
    // the event flags in the last slot. Later arrivals are compared against it to
    // find frames that must be re-run.
    private final Map<Integer, int[]> used = new HashMap<>();
    /**
     * Integer.MAX_VALUE means no frame awaits repair. mispredicted() only lowers it, so several
     * mispredictions collapse into one re-run from the earliest.
     */
    private int repairFrom = Integer.MAX_VALUE;
    private int frame;

    // How a run renders and whether it takes checksums.
    private enum Mode { LIVE, RESIMULATE, FAST_FORWARD }

    // The local port, -1 when not holding one.
    private int myPort = -1;
    // First frame the local port's input covers.
    private int myStart;
    /**
     * The first frame collectLocal has not yet returned for sending; setHolder resets it to the
     * holding's start.
     */
    private int nextSend;
    // Our own recent input, kept until the log carries it so input() uses it over
    // a prediction.
    private final TreeMap<Integer, Integer> local = new TreeMap<>();

    /** Savestates, keyed by the frame to run next. */
    private final Map<Integer, byte[]> states = new HashMap<>();
    private int rollbacks;

    // --- Verification: our checksums, keyed by frame ----------------------------
    private final TreeMap<Integer, Long> checks = new TreeMap<>();
    // --- Whether save RAM is captured with each checksum, and the captures
    private boolean trackSram;
    private final TreeMap<Integer, byte[]> srams = new TreeMap<>();
    // --- States for load events, keyed by frame.
    private final TreeMap<Integer, byte[]> loads = new TreeMap<>();

    private int device = -1; // the devices in force now (-1 = nothing set yet)

    /** Starts at baseFrame. */
    public RollbackEngine(Emulator emu, int baseFrame, int ports) {
        this.emu = emu;
        this.log = new InputLog(baseFrame, ports);
        this.frame = baseFrame;
    }

    public int frame() { return frame; }
    public int ports() { return log.ports(); }
    public int confirmed() { return log.confirmed(); }
    /** The last frame known-with-certainty for a port. */
    public int known(int port) { return log.next(port) - 1; }
    public int rollbacks() { return rollbacks; }
    public int myPort() { return myPort; }

    // --- Input intake ---------------------------------------------------------

    /** Returns false for a gap, when the block starts past the port's next frame. */
    public boolean addInputs(int port, int first, int[] buttons) {
        int next = log.next(port);
        int end = first + buttons.length;
        if (end <= next) return true;                 // all known already
        if (first > next) return false;               // gap
        int skip = next - first;                      // the overlap prefix
        // An input that differs from the one a simulated frame used forces a
        // re-run from that frame.
        for (int f = next; f < end; f++) {
            int value = buttons[f - first];
            // Only frames already simulated have a used record; frames at or past `frame` have
            // nothing to re-run.
            int[] u = f < frame ? used.get(f) : null;
            if (u != null && u[port] != value) mispredicted(f);
        }
        log.append(port, next, buttons, skip, buttons.length - skip);
        // Confirmed frames no longer need our own input overlaid on them.
        if (port == myPort) local.headMap(log.next(port)).clear();
        return true;
    }

    /** Stores the state a load event at `at` restores. */
    public void addLoad(int at, byte[] state) {
        // Loads before the log's base are ignored.
        if (at < log.base()) return;
        loads.put(at, state);
    }

    /** Merges event flags at a frame; if that frame already ran with other flags,
     *  it is re-run. */
    public void addEvent(int at, int flags) {
        if (at < log.base()) return;
        int merged = events.merge(at, flags, (was, bits) -> was | bits);
        if (at < frame) {
            int[] u = used.get(at);
            // Slot ports of a used record holds the event word the frame ran with. With no record
            // at all, the frame is marked for re-run as well.
            if (u == null || u[log.ports()] != merged)
                mispredicted(at);
        }
    }

    /** Point the holder of input at a port, from the given frame. */
    public void setHolder(int port, int start) {
        // Re-pointing the same port at the same start keeps the unsent position and local input.
        // Dropping the port while none is held does nothing.
        if (port == myPort && (port < 0 || start == myStart)) return;
        myPort = port;
        myStart = start;
        nextSend = start;
        local.clear();
    }

    /** Records the local buttons from the next unsent frame through
     *  `frame + delay` and returns them as a segment; null when no port is held
     *  or nothing is due. Frames already run with another prediction are marked
     *  for repair. */
    public Segment collectLocal(int buttons, int delay) {
        if (myPort < 0) return null;
        // Never resend frames already returned, never cover frames before the holding starts, and
        // never redo frames the log already has. Example: frame 100, delay 3, nextSend 101, log
        // next 98 gives frames 101 to 103.
        int from = Math.max(Math.max(nextSend, myStart), log.next(myPort));
        int to = frame + delay;
        // Null once everything through frame + delay has been sent.
        if (to < from) return null;
        int[] out = new int[to - from + 1];
        for (int f = from; f <= to; f++) {
            out[f - from] = buttons;
            local.put(f, buttons);
            int[] u = f < frame ? used.get(f) : null;
            if (u != null && u[myPort] != buttons) mispredicted(f);
        }
        nextSend = to + 1;
        return new Segment(myPort, from, out);
    }

    // --- Running, rolling back, verifying ----------------------------------------

    private void mispredicted(int at) { repairFrom = Math.min(repairFrom, at); }

    /** Roll back to the earliest mispredicted frame and re-simulate to `frame`. */
    public void repair() throws IOException {
        int from = repairFrom;
        repairFrom = Integer.MAX_VALUE;
        // repairFrom is cleared before the checks, so a failed repair is not retried. A
        // misprediction at or past the current frame needs no rollback.
        if (from >= frame) return;
        byte[] state = states.get(from);
        // Savestates are kept only for unconfirmed frames that have run.
        if (state == null)
            throw new DesyncException("no savestate for frame " + from + " (at " + frame + ")");
        emu.unserialize(state);
        int target = frame;
        // run() brings frame back to target, rebuilding used, states and checksums on the way.
        frame = from;
        run(target - from, Mode.RESIMULATE);
        rollbacks++;
    }

    /** Runs one live frame. */
    public void runLive() throws IOException { run(1, Mode.LIVE); }

    /** Runs `count` frames without checksums, in the largest jumps the confirmed
     *  inputs and events allow. */
    public void fastForward(int count) throws IOException {
        if (count > 0) run(count, Mode.FAST_FORWARD);
    }

    private void run(int count, Mode mode) throws IOException {
        int end = frame + count;
        while (frame < end) {
            if (frame > confirmed()) {
                // Unconfirmed: save a state and record what the frame uses, one
                // frame at a time.
                states.put(frame, emu.serialize());
                int ev = events.getOrDefault(frame, 0);
                int[] u = new int[log.ports() + 1];
                for (int p = 0; p < log.ports(); p++) u[p] = input(p, frame);
                u[log.ports()] = ev;
                used.put(frame, u);
                applyEvents(ev);
                // In muted modes only the run's final frame is drawn.
                boolean last = frame + 1 == end;
                emu.run(1, flags(mode, last, 1), effectiveInputs(frame, 1));
                frame++;
            } else {
                applyEvents(events.getOrDefault(frame, 0));
                int stop = Math.min(end, confirmed() + 1);
                // Confirmed frames run in one jump, cut at the next state-changing
                // event so it applies at the start of a run.
                Integer cut = events.ceilingKey(frame + 1);
                // A disk-swap-only event does not cut the jump: its buttons are overlaid per frame
                // by effectiveInputs.
                while (cut != null
                        && (events.get(cut) & STATE_EVENTS) == 0)
                    cut = events.ceilingKey(cut + 1);
                if (cut != null) stop = Math.min(stop, cut);
                // Outside fast-forward, also cut at the checksum grid.
                if (mode != Mode.FAST_FORWARD)
                    stop = Math.min(stop, (frame / CHECK_INTERVAL + 1) * CHECK_INTERVAL);
                int n = stop - frame;
                boolean last = stop == end;
                emu.run(n, flags(mode, last, n), effectiveInputs(frame, n));
                frame = stop;
            }
            // A checksum keyed F is taken after frame F - 1 ran, on the state frame F starts from.
            if (mode != Mode.FAST_FORWARD && frame % CHECK_INTERVAL == 0) {
                checks.put(frame, emu.checksum());
                if (trackSram) srams.put(frame, emu.sram());
            }
        }
        prune();
    }

    // Applies a load, then a reset, then the devices in force at this frame.
    private void applyEvents(int ev) throws IOException {
        if ((ev & SessionTimeline.EVENT_LOAD) != 0) {
            byte[] load = loads.get(frame);
            if (load == null)
                throw new DesyncException("no savestate for the load at frame " + frame);
            emu.unserialize(load);
        }
        if ((ev & SessionTimeline.EVENT_RESET) != 0) emu.reset();
        // The devices set by the latest device event at or before this frame.
        int want = 0;
        // Scans backwards from this frame. With no device event at or before it, pads (0) are
        // wanted.
        for (int flags : events.headMap(frame, true).descendingMap().values()) {
            if ((flags & SessionTimeline.DEVICE_EVENTS) == 0) continue;
            want = SessionTimeline.devices(flags);
            break;
        }
        // device starts at -1, so the first call always sets the devices.
        if (want != device) {
            emu.setDevices(want);
            device = want;
        }
    }

    private static int flags(Mode mode, boolean last, int frames) {
        return switch (mode) {
            // A single live frame is drawn and heard; a longer live run draws only its last frame.
            case LIVE -> frames > 1 ? RENDER_LAST_ONLY : 0;
            // Frames the player has already seen or is skipping: mute, and draw
            // only the last one.
            case RESIMULATE, FAST_FORWARD ->
                MUTE | (last ? RENDER_LAST_ONLY : NO_VIDEO);
        };
    }

    private int input(int port, int f) {
        if (log.has(port, f)) return log.get(port, f);
        if (port == myPort) {
            Integer mine = local.get(f);
            if (mine != null) return mine;
        }
        // Otherwise predict by repeating the port's last logged input.
        return log.last(port);
    }

    private int[] effectiveInputs(int first, int n) {
        int ports = log.ports();
        int[] in = new int[n * ports];
        // Frame-major layout: with 2 ports, frame i of port p sits at i * 2 + p.
        for (int i = 0; i < n; i++) {
            int f = first + i;
            for (int p = 0; p < ports; p++)
                in[i * ports + p] = input(p, f);
            // The disk-swap button sequence overlays port 0.
            in[i * ports] |= diskSwapButtons(f);
        }
        return in;
    }

    /** The disk-swap buttons in force at `f`: the latest disk-swap event within
     *  DISK_SWAP_FRAMES decides, by the number of frames since it. */
    private int diskSwapButtons(int f) {
        // Only the latest disk-swap event in the window f - 59 to f counts.
        Map.Entry<Integer, Integer> edge = events
            .subMap(f - DISK_SWAP_FRAMES + 1, true, f, true)
            .descendingMap().entrySet().stream()
            .filter(e -> (e.getValue() & SessionTimeline.EVENT_DISK_SWAP) != 0)
            .findFirst().orElse(null);
        if (edge == null) return 0;
        // Example: an event at 100 and f = 146 give step 46, inside the second row, so that row's
        // word is returned. Step 48 falls between rows and gives 0.
        int step = f - edge.getKey();
        for (int[] row : DISK_SWAP) {
            if (step >= row[0] && step <= row[1]) return row[2];
        }
        return 0;
    }

    private void prune() {
        int c = confirmed();
        // Confirmed frames can no longer be rolled back to, so their states and used records go.
        states.keySet().removeIf(f -> f <= c);
        used.keySet().removeIf(f -> f <= c);
        // Drop loads for frames that are both confirmed and already run.
        loads.headMap(Math.min(frame, c + 1)).clear();
    }

    /** Confirmed {frame, checksum} pairs, oldest first; consumed. */
    public List<long[]> takeFinalChecksums() {
        List<long[]> out = new ArrayList<>();
        int c = confirmed();
        // A checksum keyed F covers frames up to F - 1, so it is final once F - 1 is confirmed.
        while (!checks.isEmpty() && checks.firstKey() - 1 <= c) {
            var e = checks.pollFirstEntry();
            // Entries past the current frame are removed but not returned.
            if (e.getKey() <= frame) out.add(new long[] { e.getKey(), e.getValue() });
        }
        return out;
    }

    /** Turns save-RAM capture at checksum frames on or off; off drops what was kept. */
    public void trackSram(boolean on) {
        trackSram = on;
        if (!on) srams.clear();
    }

    /** The newest confirmed save-RAM capture, consumed with everything older;
     *  null if there is none. */
    public Snapshot takeFinalSram() {
        Snapshot newest = null;
        int c = confirmed();
        // Same finality rule as takeFinalChecksums. Captures past the current frame stay in the
        // map.
        while (!srams.isEmpty() && srams.firstKey() - 1 <= c && srams.firstKey() <= frame) {
            var e = srams.pollFirstEntry();
            newest = new Snapshot(e.getKey(), e.getValue());
        }
        return newest;
    }

    /** The state at the frame after the last confirmed one. */
    public Snapshot finalState() throws IOException {
        int c = confirmed();
        // The live state belongs to `frame`, which may be earlier than c + 1.
        if (frame <= c + 1) return new Snapshot(frame, emu.serialize());
        byte[] state = states.get(c + 1);
        // The state saved when frame c + 1 last ran unconfirmed; prune() keeps it since c + 1 > c.
        if (state == null) throw new DesyncException("no savestate for frame " + (c + 1));
        return new Snapshot(c + 1, state);
    }

    /** Frames between checksums. */
    public static final int CHECK_INTERVAL = 60;
}
