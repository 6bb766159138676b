/*
 * Drives RollbackEngine with a fake emulator whose state is a hash of every input word it has run.
 * Two runs can then be compared exactly. The first test predicts a remote port's input, runs
 * ahead, feeds in the real input and checks that repair() re-runs only the mispredicted frames and
 * ends up on the true timeline. The second test checks that runs stop at events and at the
 * checksum grid, how events reach the emulator, and that a load event without its state throws
 * DesyncException.
 */
package com.torrivio.cartridge.netplay;

import static com.torrivio.cartridge.netplay.RollbackEngine.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RollbackEngineTest {

    /** A machine whose state is a running hash of every input word it ran on. */
    static final class Fake implements Emulator {
        /**
         * The running hash; serialize, checksum and sram all expose it.
         */
        long s;
        /**
         * Stays at -1 until setDevices is called, so a test can tell whether a device event
         * reached the emulator.
         */
        int devices = -1;
        /**
         * Per call to run: the frame count and flags, plus the first input word of each frame.
         */
        final List<Integer> runs = new ArrayList<>(), flags = new ArrayList<>(), port0 = new ArrayList<>();

        public void run(int frames, int runFlags, int[] in) {
            runs.add(frames);
            flags.add(runFlags);
            for (int i = 0; i < in.length; i++) {
                // The +1 makes an all-zero input still change the hash, so frames of zeros can be
                // counted: each zero frame maps s to s * 31 + 1.
                s = s * 31 + in[i] + 1;
                // in.length / frames is the number of words per frame, so this records the first
                // word of each frame, which belongs to port 0.
                if (i % (in.length / frames) == 0) port0.add(in[i]);
            }
        }
        public byte[] serialize() { return ByteBuffer.allocate(8).putLong(s).array(); }
        public void unserialize(byte[] state) { s = ByteBuffer.wrap(state).getLong(); }
        public void reset() { s = 0; }
        public long checksum() { return s; }
        public byte[] sram() { return serialize(); }
        public void setDevices(int v) { devices = v; }
    }

    @Test
    void predictsRemoteInputAndRepairsMisprediction() throws Exception {
        Fake emu = new Fake();
        RollbackEngine e = new RollbackEngine(emu, 0, 2);
        e.setHolder(0, 0);
        // Collects local input for four frames starting at frame 0, each with the value 1.
        Segment mine = e.collectLocal(1, 3);
        assertEquals(0, mine.start());
        assertArrayEquals(new int[] {1, 1, 1, 1}, mine.buttons());
        assertTrue(e.addInputs(1, 0, new int[] {5}));
        // Frame 2 is refused because frame 1 has not arrived for that port.
        assertFalse(e.addInputs(1, 2, new int[] {5}), "gap");
        for (int i = 0; i < 4; i++) e.runLive();
        Snapshot last = e.finalState();
        assertEquals(0, last.frame(), "own input not in the log yet: nothing confirmed");
        // Nothing is confirmed yet, so the final snapshot is the untouched starting state.
        assertArrayEquals(new Fake().serialize(), last.state());

        // Port 1 repeats 5 at frame 1, which is what was predicted, so repair finds nothing to
        // redo.
        assertTrue(e.addInputs(1, 1, new int[] {5}), "as predicted");
        e.repair();
        assertEquals(0, e.rollbacks());
        assertTrue(e.addInputs(1, 2, new int[] {9}));
        emu.flags.clear();
        // Frame 2 arrives as 9 against the predicted 5, so repair rolls back and re-runs frames 2
        // and 3.
        e.repair();
        assertEquals(1, e.rollbacks());
        // After the repair the engine is back at its live frame of 4.
        assertEquals(4, e.frame());
        assertEquals(List.of(MUTE | NO_VIDEO, MUTE | RENDER_LAST_ONLY), emu.flags, "re-ran frames 2 and 3, unseen but the last");
        assertTrue(e.addInputs(0, 0, new int[] {1, 1, 1, 1}), "our own input, as used");
        // The prediction for frame 3 now comes from the repaired frame 2, which is 9, so this
        // input causes no second rollback.
        assertTrue(e.addInputs(1, 3, new int[] {9}), "predicted from the repaired frame");
        e.repair();
        assertEquals(1, e.rollbacks());

        // A reference engine with the complete true input fast-forwarded to frame 4 gives the hash
        // that the repaired run must match.
        Fake ref = new Fake();
        RollbackEngine r = new RollbackEngine(ref, 0, 2);
        r.addInputs(0, 0, new int[] {1, 1, 1, 1});
        r.addInputs(1, 0, new int[] {5, 5, 9, 9});
        r.fastForward(4);
        assertEquals(ref.s, emu.s, "repaired timeline matches the true one");

        // Frame 3 is confirmed; the next run prunes its savestate, so an event there cannot be replayed.
        e.runLive();
        e.addEvent(3, SessionTimeline.EVENT_RESET);
        assertThrows(DesyncException.class, e::repair);
    }

    @Test
    void confirmedRunsCutAtEventsAndChecksumGrid() throws Exception {
        Fake emu = new Fake();
        RollbackEngine e = new RollbackEngine(emu, 0, 1);
        // One port of 130 zero frames, enough for every run and fast-forward below.
        e.addInputs(0, 0, new int[130]);
        e.addEvent(2, SessionTimeline.EVENT_DISK_SWAP);
        e.addEvent(3, SessionTimeline.devicesEvent(SessionTimeline.DEVICE_MOUSE));
        e.addLoad(70, new Fake().serialize());
        e.addEvent(70, SessionTimeline.EVENT_LOAD);
        for (int i = 0; i < 6; i++) e.runLive();
        // The disk-swap event at frame 2 puts 0x800 on port 0 for frames 2 to 4; frames 0, 1 and 5
        // keep their logged zeros.
        assertEquals(List.of(0, 0, 0x800, 0x800, 0x800, 0), emu.port0, "disk-swap buttons on port 0");
        assertEquals(SessionTimeline.DEVICE_MOUSE, emu.devices);
        emu.runs.clear();
        // From frame 6, 119 frames reach frame 125. That is 64 frames up to the load at 70, then
        // 55 after it.
        e.fastForward(119);
        assertEquals(List.of(64, 55), emu.runs, "one jump per run, cut at the load");
        long afterLoad = new Fake().s;
        // The load at frame 70 restores a fresh state, after which 55 zero frames each map s to s
        // * 31 + 1.
        for (int i = 70; i < 125; i++) afterLoad = afterLoad * 31 + 1;
        assertEquals(afterLoad, emu.s);
        assertEquals(0, e.takeFinalChecksums().size(), "fast-forward takes none");

        RollbackEngine live = new RollbackEngine(new Fake(), 0, 1);
        live.addInputs(0, 0, new int[130]);
        // 121 live frames cover frames 0 to 120, so the grid points at 60 and 120 are both
        // reached.
        for (int i = 0; i < 121; i++) live.runLive();
        List<long[]> sums = live.takeFinalChecksums();
        assertEquals(List.of(60L, 120L), sums.stream().map(p -> p[0]).toList());

        RollbackEngine lost = new RollbackEngine(new Fake(), 0, 1);
        lost.addInputs(0, 0, new int[10]);
        lost.addEvent(4, SessionTimeline.EVENT_LOAD);
        assertThrows(DesyncException.class, () -> lost.fastForward(10), "load without its state");
    }
}
