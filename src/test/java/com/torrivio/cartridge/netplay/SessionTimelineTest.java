/*
 * Tests the timeline behind a session. InputLog keeps each port's input contiguous and can drop
 * old frames. SessionTimeline moves between attract, running and paused as ports are taken and
 * released. It accepts only new input that continues a port's log and fills ports nobody holds.
 * Its clock advances only while watched and can be clamped. Its event marks merge, with device
 * setups replacing one another and carried across a rebase.
 */
package com.torrivio.cartridge.netplay;

import static com.torrivio.cartridge.netplay.SessionTimeline.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SessionTimelineTest {

    /**
     * Times passed to the timeline are in nanoseconds; at 60 frames a second, one SECOND advances
     * the clock by 60 frames.
     */
    private static final long SECOND = 1_000_000_000L;

    /**
     * Renders segments as "port@start-end" separated by spaces; an empty list gives "".
     */
    private static String seg(List<Segment> segments) {
        StringBuilder b = new StringBuilder();
        for (Segment s : segments) b.append(s.port()).append('@').append(s.start()).append('-').append(s.end()).append(' ');
        return b.toString().trim();
    }

    @Test
    void inputLogContinuesOnlyAtEachPortsEnd() {
        InputLog log = new InputLog(10, 2);
        log.append(0, 10, new int[] {1, 2, 3}, 0, 3);
        // Port 0 already runs to frame 13, so an append starting at 12 overlaps and is refused.
        assertThrows(IllegalArgumentException.class, () -> log.append(0, 12, new int[] {4}, 0, 1));
        log.append(1, 10, new int[] {7}, 0, 1);
        // Port 1 only has frame 10, so 10 is the last frame every port holds; maxNext is the
        // furthest end over all ports, 13.
        assertEquals(10, log.confirmed());
        assertEquals(13, log.maxNext());
        assertThrows(IndexOutOfBoundsException.class, () -> log.get(1, 11));
        // Frames before 12 are dropped: port 0 keeps only its frame 12, and port 1, which only
        // held frame 10, is left empty.
        log.dropBefore(12);
        assertArrayEquals(new int[] {3}, log.copy(0, 0));
        assertFalse(log.has(0, 11));
        assertEquals(12, log.next(1), "an emptied port restarts at the new base");
    }

    @Test
    void takeAcceptReleaseAndReset() {
        SessionTimeline t = new SessionTimeline(0, false, 60, 2);
        assertEquals(ATTRACT, t.status());
        assertNull(t.accept(0, 0, new int[] {1}), "port not held");
        // Taking port 0 fills both ports with frames 0 and 1, and the session starts running.
        assertEquals("0@0-2 1@0-2", seg(t.take(0, 0, 2)));
        assertEquals(RUNNING, t.status());
        assertEquals(2, t.start(0));
        // The three values cover frames 1 to 3; frame 1 is already logged, so only frames 2 and 3
        // are added.
        Segment s = t.accept(0, 1, new int[] {9, 4, 5});
        assertEquals(2, s.start());
        assertArrayEquals(new int[] {4, 5}, s.buttons(), "only the part past the log's end");
        assertNull(t.accept(0, 1, new int[] {4, 5}), "nothing new");
        // Frame 5 is past port 0's end of 4, so the input is refused.
        assertNull(t.accept(0, 5, new int[] {1}), "gap");
        // The unheld port 1 is filled up to port 0's end.
        assertEquals("1@2-4", seg(t.fillUnheld()));
        // Both ports now hold frames 0 to 3, so 3 is the last confirmed frame.
        assertEquals(3, t.confirmed());
        assertEquals("", seg(t.release(0, 0)), "no port held: nothing to level");
        assertEquals(PAUSED, t.status());
        assertEquals("0@4-6 1@4-6", seg(t.fillPausedTo(6)));
        // A reset asked for at frame 1 is placed at 6, the end of the log.
        assertEquals(6, t.schedule(EVENT_RESET, 0, 1), "no earlier than the log's end");
        assertEquals(ATTRACT, t.status(), "a reset while paused returns to attract");
        // After rebasing to 5, only frame 5 of each port remains.
        t.rebase(5);
        assertEquals("0@5-6 1@5-6", seg(t.segmentsFrom(0)));
    }

    @Test
    void clockRunsWhileWatchedAndIsClamped() {
        SessionTimeline t = new SessionTimeline(100, false, 60, 1);
        // While unwatched, five seconds pass and the clock stays at the start frame.
        assertEquals(100.0, t.present(5 * SECOND), "unwatched: stopped");
        t.setWatched(true, 0);
        // 100 + 1 × 60 = 160.
        assertEquals(160.0, t.present(SECOND), 1e-9);
        assertEquals("0@100-167", seg(t.fillByClock(SECOND)), "attract keeps zeros ahead of the clock");
        assertEquals("", seg(t.take(0, SECOND, 3)), "starts at the log's end, already filled");
        assertEquals(167, t.start(0));
        t.clamp(2 * SECOND, 10);
        // Without the clamp the clock would read 100 + 2 × 60 = 220.
        assertEquals(177.0, t.present(2 * SECOND), 1e-9, "at most window past the confirmed edge");
        assertEquals(0, t.fillByClock(3 * SECOND).size(), "not in attract");
        t.release(0, 2 * SECOND);
        // Released, the session is paused and the clock stays at 177 however much time passes.
        assertEquals(177.0, t.present(9 * SECOND), 1e-9, "paused: stopped");
    }

    @Test
    void deviceEventsReplaceAndSurviveRebase() {
        SessionTimeline t = new SessionTimeline(0, true, 60, 2);
        t.mark(5, EVENT_GUN);
        t.mark(5, EVENT_RESET);
        // Plain events marked on the same frame are OR'd together.
        assertEquals(EVENT_GUN | EVENT_RESET, t.eventsFrom(5).get(5));
        t.mark(5, devicesEvent(DEVICE_MOUSE | DEVICE_GUN << 2));
        int flags = t.eventsFrom(5).get(5);
        // The device event drops EVENT_GUN but keeps EVENT_RESET from the same frame.
        assertEquals(EVENT_RESET | EVENT_DEVICES | 0x600, flags, "a device event replaces the earlier device bits");
        assertEquals(DEVICE_MOUSE, device(devices(flags), 0));
        assertEquals(DEVICE_GUN, device(devices(flags), 1));
        // A plain EVENT_GUN also decodes as a gun on port 1.
        assertEquals(DEVICE_GUN, device(devices(EVENT_GUN), 1));
        t.mark(7, EVENT_DISK_SWAP);
        t.rebase(8);
        // Rebasing to 8 drops the reset and the disk swap before it, but moves the device setup
        // from frame 5 onto frame 8.
        assertEquals(Map.of(8, EVENT_DEVICES | 0x600), t.eventsFrom(0), "the device setup in force is kept");
        t.mark(12, EVENT_PAD);
        t.rebase(12);
        // A device event already on the new base replaces the carried setup instead of merging
        // with it.
        assertEquals(Map.of(12, EVENT_PAD), t.eventsFrom(0), "a device event at the base wins");
    }
}
