package com.torrivio.cartridge.netplay;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.MemoryCardContents;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.net.CoreMismatchPayload;
import com.torrivio.cartridge.net.SessionInputsPayload;
import com.torrivio.cartridge.net.SessionLoadPayload;
import com.torrivio.cartridge.net.SessionPongPayload;
import com.torrivio.cartridge.net.SessionStatePayload;
import com.torrivio.cartridge.net.SessionSyncPayload;
import com.torrivio.cartridge.net.StateRequestPayload;
import com.torrivio.cartridge.net.StateUploadPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.save.SaveServer;
import com.torrivio.cartridge.save.SaveStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One console's live netplay session, hosted by any {@link GameHost}. The
 * server runs the clock and relays inputs and events to synced members. Joiners
 * wait until they are synced from a base snapshot, which the snapshot source
 * uploads on request; the same snapshot is written as the resume point.
 * Checksums from every member are compared against the source's, and a member
 * that differs is resynced. The host supplies console facts
 * ({@link GameHost#holder}, {@link GameHost#contents}, {@link GameHost#deviceWord})
 * through the supplier handed to the constructor.
 */
final class NetSession {

    static final class Member {
        final ServerPlayer player;
        /** Core the member joined with. */
        String core;
        boolean synced;
        boolean waiting;
        /** RTT reported by the client; the pacing lead uses the worst holder's. */
        int rttMs = 100;
        long lastResync;
        /** Checksums reported by this member, by frame. */
        final TreeMap<Integer, Long> checks = new TreeMap<>();
        /** When the member joined. */
        final long joined = System.nanoTime();

        Member(ServerPlayer player) {
            this.player = player;
        }
    }

    /** In-progress inbound state upload. */
    private static final class Upload {
        final int requestId, frame;
        final byte[] thumbnail;
        final byte[] data;
        /**
         * Bytes received so far, which is also the only offset accepted for the next chunk.
         */
        int received;

        Upload(int requestId, int frame, int total, byte[] thumbnail) {
            this.requestId = requestId;
            this.frame = frame;
            this.thumbnail = thumbnail;
            data = new byte[total];
        }
    }

    // ---- Pacing + limits --------------------------------------------------
    private static final int FRESH_FRAMES = 300;
    private static final int MAX_LOG_FRAMES = 36_000;
    private static final int MAX_STATE = 16 * 1024 * 1024;
    private static final int SYNC_SEGMENT_FRAMES = 32_768;
    private static final int KEEP_CHECKSUMS = 32;
    /**
     * Nanoseconds, matching the now values passed in; so are the two intervals below.
     */
    private static final long REQUEST_TIMEOUT = 5_000_000_000L;
    private static final long RESYNC_INTERVAL = 5_000_000_000L;
    private static final long STATE_INTERVAL = 1_000_000_000L;

    final MinecraftServer server;
    final GameKey key;
    private final Supplier<GameHost> host;
    final int bootId;
    final UUID cartId;
    /** Copied by value at boot. */
    final List<UUID> saveCarts;
    private final Path resumeFile;
    final SessionTimeline timeline;

    /** Joined members in join order. */
    final Map<UUID, Member> members = new LinkedHashMap<>();

    /** Player holding each port; set only while that player is synced. */
    private final UUID[] heldBy;

    // Outbox for non-holders: every published segment and event, sent as one
    // batch on the next flush.
    private final List<Segment> spectatorSegments = new ArrayList<>();
    /**
     * Event codes by frame, combined with OR when several land on one frame.
     */
    private final TreeMap<Integer, Integer> spectatorEvents = new TreeMap<>();

    /** Latest checksums reported by the source, by frame. */
    private final TreeMap<Integer, Long> truth = new TreeMap<>();
    /** In-progress inbound state uploads by player UUID. */
    private final Map<UUID, Upload> uploads = new LinkedHashMap<>();
    /** Memory Card states scheduled to load, by frame; trimmed on rebase. */
    private final TreeMap<Integer, byte[]> loads = new TreeMap<>();

    private record CardSave(ServerPlayer player, ItemStack card, long requested) {}

    /** Host's device word last scheduled. */
    private int devices;
    private final List<CardSave> cardSaves = new ArrayList<>();

    // State request bookkeeping.
    private int nextRequestId;
    private int requestId = -1;
    @Nullable private UUID requestFrom;
    private long requestSent;
    private long lastSnapshot;
    private long lastStateSent;

    // Snapshot at the timeline base.
    @Nullable private byte[] baseState;
    @Nullable private final byte[] bootSram;
    @Nullable private String baseCore;
    /** Core the session runs; card loads must match it. */
    @Nullable String refCore;

    /** Time of the previous tick, used to skip server pauses. */
    private long lastTick;

    NetSession(MinecraftServer server, GameKey key, Supplier<GameHost> host,
               int bootId, UUID cartId, List<UUID> saveCarts, Path resumeFile,
               double fps, int ports, @Nullable ResumeStore.Resume resume,
               @Nullable String latestCore, @Nullable byte[] bootSram) {
        this.server = server;
        this.key = key;
        this.host = host;
        this.bootId = bootId;
        this.cartId = cartId;
        // Later changes to the caller's list don't reach the session.
        this.saveCarts = List.copyOf(saveCarts);
        this.resumeFile = resumeFile;
        timeline = new SessionTimeline(resume != null ? resume.frame() : 0,
                resume != null && resume.everHeld(), fps, ports);
        heldBy = new UUID[ports];
        // A resume snapshot already holds the state, so boot SRAM is only kept without one.
        this.bootSram = resume == null ? bootSram : null;
        if (resume != null) {
            baseState = resume.state();
            baseCore = resume.core();
            refCore = resume.core();
        } else {
            refCore = latestCore;
        }
        lastSnapshot = System.nanoTime();
        // A device word the host already has at boot is marked at the base frame.
        var booted = host.get();
        if (booted != null && booted.deviceWord() != 0) {
            devices = booted.deviceWord();
            // Marked at the base so joiners syncing from the base see the device word.
            timeline.mark(timeline.base(), SessionTimeline.devicesEvent(devices));
        }
    }

    /** Schedules a device event when the host's device word has changed. */
    void updateDevice(long now) {
        var host = this.host.get();
        if (host == null || host.deviceWord() == devices) return;
        devices = host.deviceWord();
        schedule(SessionTimeline.devicesEvent(devices), now);
    }

    // ---- Members ----------------------------------------------------------

    /** A player joins with the given core. A reconnect replaces the old
     *  entry. The member starts waiting until {@link #serveWaiting} syncs it. */
    void join(ServerPlayer player, String core, long now) {
        var existing = members.get(player.getUUID());
        // The same UUID with a different player object is a reconnect, so the old entry leaves
        // first.
        if (existing != null && existing.player != player) {
            leave(player.getUUID(), now);
            existing = null;
        }
        if (existing == null) {
            existing = new Member(player);
            members.put(player.getUUID(), existing);
        }
        // With no core from the resume or from the latest boot, the first joiner's core becomes
        // the reference.
        if (refCore == null) {
            refCore = core;
        }
        existing.core = core;
        if (existing.synced) {
            // A rejoining member holds no ports until it is synced again.
            existing.synced = false;
            updateHeld(now);
        }
        existing.waiting = true;
        serveWaiting(now, false);
    }

    /** Remove a member. A state request sent to them is dropped. The last
     *  synced member leaving ends the session watch. */
    void leave(UUID player, long now) {
        var removed = members.remove(player);
        if (removed == null) return;
        uploads.remove(player);
        if (player.equals(requestFrom)) {
            requestId = -1;
            // Forced so waiting members sync from the current base instead of waiting for the
            // request timeout.
            serveWaiting(now, true);
        }
        // No synced member remains, so the timeline is no longer watched.
        if (syncedCount() == 0) {
            timeline.setWatched(false, now);
        }
        updateHeld(now);
        broadcastState(now);
    }

    int syncedCount() {
        int n = 0;
        for (var m : members.values()) if (m.synced) n++;
        return n;
    }

    /** The snapshot source: the member of the first held port, else the
     *  first synced member. */
    @Nullable private Member source() {
        for (var holder : heldBy) {
            if (holder != null) return members.get(holder);
        }
        for (var m : members.values()) {
            if (m.synced) return m;
        }
        return null;
    }

    /** The snapshot source's player. */
    @Nullable UUID sourceId() {
        var source = source();
        return source != null ? source.player.getUUID() : null;
    }

    private boolean isHolder(UUID player) {
        for (var holder : heldBy) {
            if (player.equals(holder)) return true;
        }
        return false;
    }

    /** Re-derive per-port holders from the host: a port counts as held only
     *  by a synced member. Changed ports release or take their timeline lines,
     *  which are published to everyone. */
    void updateHeld(long now) {
        var host = this.host.get();
        boolean changed = false;
        var released = new ArrayList<Segment>();
        for (int p = 0; p < heldBy.length; p++) {
            var holder = host == null ? null : host.holder(p);
            var member = holder == null ? null : members.get(holder);
            // A port counts as held only by a member that is both present and synced.
            var claim = member != null && member.synced ? holder : null;
            if (Objects.equals(claim, heldBy[p])) continue;
            // Flush the outbox while the old holder set still decides who
            // counts as a non-holder.
            if (!changed) flushSpectators(now);
            changed = true;
            // The old holder's line is released before the port is reassigned.
            if (heldBy[p] != null) released.addAll(timeline.release(p, now));
            heldBy[p] = claim;
            if (claim != null) released.addAll(timeline.take(p, now, lead(member)));
        }
        if (!changed) return;
        // Published after heldBy is updated, so the new holders get these segments directly.
        publish(released, Map.of(), now);
        broadcastState(now);
    }

    private int lead(@Nullable Member extra) {
        int rtt = extra != null ? extra.rttMs : 0;
        for (var holder : heldBy) {
            var member = holder == null ? null : members.get(holder);
            if (member != null) rtt = Math.max(rtt, member.rttMs);
        }
        double frameMs = 1000.0 / timeline.fps();
        // Half the worst round trip, in frames, plus two frames of margin. At 60 fps with a 100 ms
        // RTT: 50 / 16.67 = 3, so the lead is 5 frames.
        return (int) Math.ceil(rtt / 2.0 / frameMs) + 2;
    }

    /** Inputs from a synced member for a port it holds. Segments reaching
     *  past the horizon are ignored; accepted ones are published together
     *  with the fill for unheld ports. */
    void onInputs(ServerPlayer player, int port, int start, int[] buttons, long now) {
        var member = members.get(player.getUUID());
        if (member == null || !member.synced || port < 0 || port >= heldBy.length
                || !player.getUUID().equals(heldBy[port])) return;
        // Inputs may reach this far ahead of the present frame. At present frame 1000 with a
        // window of 8, the horizon is 1000 + 32 + 120 = 1152.
        int horizon = (int) Math.ceil(timeline.present(now)) + 4 * window() + 120;
        // The whole segment is dropped if it ends past the horizon, not just the part beyond it.
        if (start + buttons.length > horizon) return;
        var seg = timeline.accept(port, start, buttons);
        if (seg == null) return;
        var out = new ArrayList<Segment>();
        out.add(seg);
        out.addAll(timeline.fillUnheld());
        publish(out, Map.of(), now);
    }

    /** Schedule an event at the frame the timeline picks and publish it. */
    void schedule(int event, long now) {
        int status = timeline.status();
        // With no extra member, the lead uses only the current holders' worst RTT.
        int frame = timeline.schedule(event, now, lead(null));
        publish(List.of(), Map.of(frame, event), now);
        // A status change goes out right away instead of at the next keepalive.
        if (timeline.status() != status) broadcastState(now);
    }

    /** Send segments and events to synced holders now, and queue them for
     *  non-holders until the next {@link #flushSpectators}. */
    private void publish(List<Segment> segments, Map<Integer, Integer> events, long now) {
        if (segments.isEmpty() && events.isEmpty()) return;
        var batch = inputs(segments, events, now);
        for (var m : members.values()) {
            if (!m.synced || !isHolder(m.player.getUUID())) continue;
            send(m, batch);
        }
        spectatorSegments.addAll(segments);
        // Events on the same frame are combined with OR.
        events.forEach((f, e) -> spectatorEvents.merge(f, e, (a, b) -> a | b));
    }

    /** Send the queued outbox, segments merged per port, to synced non-holders. */
    private void flushSpectators(long now) {
        if (spectatorSegments.isEmpty() && spectatorEvents.isEmpty()) return;
        var batch = inputs(merge(spectatorSegments), spectatorEvents, now);
        for (var m : members.values()) {
            if (!m.synced || isHolder(m.player.getUUID())) continue;
            send(m, batch);
        }
        spectatorSegments.clear();
        spectatorEvents.clear();
    }

    /** Frame-contiguous runs on one port become one segment. */
    static List<Segment> merge(List<Segment> in) {
        var out = new ArrayList<Segment>();
        // Only ports below MAX_PORTS are merged. Within a port, runs join only when adjacent in
        // list order: [10,14) then [14,20) become [10,20).
        for (int p = 0; p < ConsoleKind.MAX_PORTS; p++) {
            Segment run = null;
            for (var s : in) {
                if (s.port() != p) continue;
                if (run != null && run.end() == s.start()) {
                    var bs = Arrays.copyOf(
                            run.buttons(), run.buttons().length + s.buttons().length);
                    System.arraycopy(s.buttons(), 0, bs, run.buttons().length, s.buttons().length);
                    run = new Segment(p, run.start(), bs);
                } else {
                    if (run != null) out.add(run);
                    run = s;
                }
            }
            if (run != null) out.add(run);
        }
        return out;
    }

    private SessionInputsPayload inputs(List<Segment> segments, Map<Integer, Integer> events, long now) {
        var at = new int[events.size()];
        var codes = new int[events.size()];
        int i = 0;
        for (var e : events.entrySet()) { at[i] = e.getKey(); codes[i++] = e.getValue(); }
        // Every payload carries the present frame.
        return new SessionInputsPayload(key, bootId, timeline.present(now), List.copyOf(segments), at, codes);
    }

    private static int window() {
        return CartridgeConfig.server().rollbackFrames;
    }

    // ---- Source request + state upload -------------------------------------

    /** Sync every waiting member. Unless forced, a base more than
     *  FRESH_FRAMES behind first requests a fresh snapshot from the source,
     *  and nothing is synced while a request is in flight. */
    private void serveWaiting(long now, boolean boundaryReached) {
        boolean anyWaiting = false;
        for (var m : members.values()) anyWaiting |= m.waiting;
        if (!anyWaiting) return;
        var source = source();
        if (!boundaryReached && source != null
                && timeline.confirmed() + 1 - timeline.base() > FRESH_FRAMES) {
            requestState(source, now);
            return;
        }
        // A request is in flight; wait for its upload.
        if (requestId >= 0 && !boundaryReached) return;
        for (var m : List.copyOf(members.values())) {
            if (m.waiting) sync(m, now);
        }
    }

    private void requestState(Member source, long now) {
        // Only one request is in flight at a time. Ids count up from 1, and -1 means none.
        if (requestId >= 0) return;
        requestId = ++nextRequestId;
        requestFrom = source.player.getUUID();
        requestSent = now;
        send(source, new StateRequestPayload(key, bootId, requestId));
    }

    /** Bring a waiting member up to date from the base: the base state (or
     *  the boot SRAM when there is none), buffered segments, pending loads and
     *  events; then mark it synced. */
    private void sync(Member m, long now) {
        int base = timeline.base();
        if (baseState == null) {
            // With no base state, one payload with total 0 carries the boot SRAM, or empty bytes
            // when there is none.
            send(m, new SessionSyncPayload(key, bootId, base, 0, 0, new byte[0],
                    bootSram != null ? bootSram : new byte[0]));
        } else {
            // Sent in 512 KiB chunks.
            for (int off = 0; off < baseState.length; off += SessionSyncPayload.MAX_CHUNK) {
                int n = Math.min(SessionSyncPayload.MAX_CHUNK, baseState.length - off);
                send(m, new SessionSyncPayload(key, bootId, base, baseState.length, off,
                        Arrays.copyOfRange(baseState, off, off + n), new byte[0]));
            }
        }
        for (var seg : timeline.segmentsFrom(base)) {
            // Long segments are split. A 70,000-frame segment goes out as 32,768 + 32,768 + 2,464.
            for (int off = 0; off < seg.buttons().length; off += SYNC_SEGMENT_FRAMES) {
                int n = Math.min(SYNC_SEGMENT_FRAMES, seg.buttons().length - off);
                send(m, inputs(List.of(new Segment(seg.port(), seg.start() + off,
                        Arrays.copyOfRange(seg.buttons(), off, off + n))), Map.of(), now));
            }
        }
        // Loads at or after the base, the base frame included.
        for (var entry : loads.tailMap(base, true).entrySet()) {
            sendLoad(m, entry.getKey(), entry.getValue());
        }
        // Events go last, after the state, segments and loads they apply to.
        send(m, inputs(List.of(), timeline.eventsFrom(base), now));
        // Checked before this member is marked, so only the first synced member turns the watch
        // on.
        boolean first = syncedCount() == 0;
        m.synced = true;
        m.waiting = false;
        // Checksums from before the resync must not be compared against the new reference.
        m.checks.clear();
        if (first) timeline.setWatched(true, now);
        // The member may now hold ports.
        updateHeld(now);
        broadcastState(now);
    }

    /** A synced member uploads its state in chunks, either for the current
     *  request or unrequested (request id -1). A complete upload finishes
     *  queued card saves and is then offered to {@link #adopt}. */
    void onStateUpload(ServerPlayer player, StateUploadPayload p, long now) {
        var uuid = player.getUUID();
        var m = members.get(uuid);
        if (m == null || !m.synced) return;
        // Chunks for an older request are ignored.
        if (p.requestId() != -1 && p.requestId() != requestId) return;

        var inflight = uploads.get(uuid);
        // Offset 0 always starts over and replaces any upload in flight from this player. The
        // total must be between 1 byte and MAX_STATE (16 MiB).
        if (p.offset() == 0) {
            if (p.total() <= 0 || p.total() > MAX_STATE) return;
            inflight = new Upload(p.requestId(), p.frame(), p.total(), p.thumbnail());
            uploads.put(uuid, inflight);
        }
        // A chunk out of order, with another request id, or overflowing the declared total
        // discards the upload. The sender has to restart at offset 0.
        if (inflight == null || inflight.requestId != p.requestId()
                || p.offset() != inflight.received
                || inflight.received + p.data().length > inflight.data.length) {
            uploads.remove(uuid);
            return;
        }
        System.arraycopy(p.data(), 0, inflight.data, inflight.received, p.data().length);
        inflight.received += p.data().length;
        if (inflight.received < inflight.data.length) return;
        uploads.remove(uuid);
        // Only an answer to the current request clears it; an unrequested upload leaves the
        // request pending.
        if (inflight.requestId == requestId) requestId = -1;
        // Card saves finish before adoption and whether or not the frame is adopted.
        finishCardSaves(inflight.data, m.core, inflight.thumbnail);
        adopt(inflight.frame, inflight.data, m.core, now);
    }

    /** Adopt a snapshot as {@link #baseState} when its frame lies between the
     *  base and one past the confirmed frame, and write it as the resume
     *  point; then sync waiting members either way. */
    private void adopt(int frame, byte[] state, String core, long now) {
        // The snapshot must not predate the base or run ahead of the confirmed line. With base 100
        // and confirmed 500, frames 100 to 501 are accepted.
        if (frame >= timeline.base() && frame <= timeline.confirmed() + 1) {
            baseState = state;
            baseCore = core;
            timeline.rebase(frame);
            // Loads before the new base are dropped. A load at the new base frame is kept, because
            // headMap excludes it.
            loads.headMap(frame).clear();
            lastSnapshot = now;
            writeResume();
        }
        // Forced, so members still waiting are synced from whatever base exists, even when this
        // snapshot was rejected.
        serveWaiting(now, true);
    }

    private void writeResume() {
        if (baseState == null || baseCore == null) return;
        try {
            ResumeStore.write(resumeFile, new ResumeStore.Resume(bootId, cartId,
                    timeline.base(), timeline.everHeld(), baseCore, baseState));
        } catch (IOException e) {
            Cartridge.LOGGER.warn("Couldn't save the resume snapshot {}", resumeFile, e);
        }
    }

    // ---- In-session save ---------------------------------------------------

    /** Queue a Memory Card save and request state from the source; the save
     *  finishes when the upload lands via {@link #onStateUpload}. */
    int saveCard(ServerPlayer player, ItemStack card, long now) {
        var source = source();
        if (source == null) return ConsoleMenu.RESULT_NO_GAME;
        // The card is copied so the inserted card can later be compared against its state at
        // request time.
        cardSaves.add(new CardSave(player, card.copy(), now));
        requestState(source, now);
        return ConsoleMenu.RESULT_SAVING;
    }

    /** Write the uploaded state onto the inserted Memory Card for every
     *  queued save; a save whose card no longer matches the inserted one fails. */
    private void finishCardSaves(byte[] state, String core, byte[] thumbnail) {
        if (cardSaves.isEmpty()) return;
        var host = this.host.get();
        var contents = host == null ? null : host.contents();
        var store = SaveServer.store(server);
        for (var save : cardSaves) {
            int result;
            if (host == null || contents == null
                    || !ItemStack.isSameItemSameComponents(host.memoryCard(), save.card())) {
                result = ConsoleMenu.RESULT_CARD_GONE;
            } else {
                var updated = host.memoryCard().copy();
                var card = CartridgeComponents.MEMORY_CARD.get(updated);
                // A card without Memory Card contents gets a new random id.
                var cardId = card != null ? card.cardId() : UUID.randomUUID();
                long savedAt = System.currentTimeMillis();
                try {
                    store.writeCard(cardId, new SaveStore.CardState(
                            contents.romSha1(), core, savedAt, state));
                    CartridgeComponents.MEMORY_CARD.set(updated, new MemoryCardContents(
                            cardId, contents.title(), contents.romSha1(), savedAt,
                            thumbnail.length == MemoryCardContents.THUMB_BYTES ? thumbnail : new byte[0]));
                    host.setMemoryCard(updated);
                    result = ConsoleMenu.RESULT_SAVED;
                } catch (IOException e) {
                    Cartridge.LOGGER.error("Couldn't write Memory Card {}", cardId, e);
                    result = ConsoleMenu.RESULT_FAILED;
                }
            }
            // Every queued save reports its own result, and the queue is emptied after one upload.
            ConsoleMenu.showResult(save.player(), key, result);
        }
        cardSaves.clear();
    }

    // ---- In-session load ---------------------------------------------------

    /** Schedule a Memory Card state to load at a frame the timeline picks and
     *  send it to every synced member. */
    int loadCard(SaveStore.CardState card, long now) {
        if (syncedCount() == 0) return ConsoleMenu.RESULT_NO_GAME;
        // The card's core must match the session's.
        if (refCore != null && !refCore.equals(card.core())) {
            return ConsoleMenu.RESULT_CORE;
        }
        int frame = timeline.schedule(SessionTimeline.EVENT_LOAD, now, lead(null));
        // Recorded so members synced later also receive this load.
        loads.put(frame, card.state());
        for (var m : members.values()) {
            if (m.synced) sendLoad(m, frame, card.state());
        }
        // Extend a paused line up to the load frame so it is reached.
        publish(timeline.fillPausedTo(frame + 1), Map.of(frame, SessionTimeline.EVENT_LOAD), now);
        return ConsoleMenu.RESULT_LOADED;
    }

    private void sendLoad(Member m, int frame, byte[] state) {
        for (int off = 0; off < state.length; off += SessionLoadPayload.MAX_CHUNK) {
            int n = Math.min(SessionLoadPayload.MAX_CHUNK, state.length - off);
            send(m, new SessionLoadPayload(key, bootId, frame, state.length, off,
                    Arrays.copyOfRange(state, off, off + n)));
        }
    }

    // ---- Continuous desync detection ---------------------------------------

    /** A checksum from a synced member. The source's checksums are the
     *  reference; every other member's are compared against them. */
    void onChecksum(ServerPlayer player, int frame, long checksum, long now) {
        var m = members.get(player.getUUID());
        var source = source();
        if (m == null || !m.synced || source == null) return;
        // A source checksum is compared against every other member, since theirs may have arrived
        // first.
        if (m == source) {
            truth.put(frame, checksum);
            while (truth.size() > KEEP_CHECKSUMS) truth.pollFirstEntry();
            for (var other : List.copyOf(members.values())) {
                if (other == source) continue;
                compare(other, frame, now);
            }
        } else {
            m.checks.put(frame, checksum);
            while (m.checks.size() > KEEP_CHECKSUMS) m.checks.pollFirstEntry();
            compare(m, frame, now);
        }
    }

    /** Resync a member whose checksum differs from the source's, at most
     *  once per RESYNC_INTERVAL. */
    private void compare(Member m, int frame, long now) {
        var expected = truth.get(frame);
        // A member's checksum is consumed only once a reference exists. Until then it waits, or is
        // trimmed away.
        var actual = expected == null ? null : m.checks.remove(frame);
        if (actual == null || actual.equals(expected)) return;
        if (!m.synced) return;
        // At most one resync per member every 5 seconds.
        if (now - m.lastResync < RESYNC_INTERVAL) return;
        m.lastResync = now;
        Cartridge.LOGGER.info("{} desynced from the game at {} (frame {}): resyncing",
                m.player.getGameProfile().getName(), key.describe(), frame);
        m.synced = false;
        m.waiting = true;
        updateHeld(now);
        serveWaiting(now, false);
    }

    /** RTT report: stores the client's RTT, clamped, and answers with the
     *  present frame. */
    void onPing(ServerPlayer player, int nonce, int rttMs, long now) {
        var m = members.get(player.getUUID());
        if (m == null) return;
        // Kept within 0 to 5000 ms so one report can't inflate the lead without bound.
        m.rttMs = Math.clamp(rttMs, 0, 5000);
        send(m, new SessionPongPayload(key, bootId, nonce, timeline.present(now)));
    }

    // ---- The tick ----------------------------------------------------------

    /** One server tick: drop members that left, fill inputs by the clock,
     *  flush the outbox, time out requests and card saves, and take periodic
     *  snapshots. */
    void tick(long now) {
        // A gap over 250 ms is skipped, minus one 50 ms tick of normal time. A 2 s pause skips
        // 1.95 s.
        if (lastTick != 0 && now - lastTick > 250_000_000L) {
            // A long gap between ticks (such as a server pause) is not session time.
            timeline.skipTime(now - lastTick - 50_000_000L);
        }
        lastTick = now;
        // Members that disconnected, changed level or went out of reach leave.
        var host = this.host.get();
        var departed = new ArrayList<UUID>();
        for (var m : members.values()) {
            var p = m.player;
            // Distance and level only count while the host exists; reach is compared squared.
            boolean far = host != null && (p.level() != host.serverLevel()
                    || p.distanceToSqr(host.where()) > host.reach() * host.reach());
            if (p.isRemoved() || p.hasDisconnected() || far) departed.add(p.getUUID());
        }
        // Collected first because leave removes from members, which the loop is iterating.
        departed.forEach(m -> leave(m, now));
        // Inputs are filled by the clock before the clamp and before the outbox is flushed.
        publish(timeline.fillByClock(now), Map.of(), now);
        timeline.clamp(now, window());
        flushSpectators(now);

        // A request that got no upload in time is dropped.
        if (requestId >= 0 && now - requestSent > REQUEST_TIMEOUT) {
            requestId = -1;
            serveWaiting(now, true);
        }
        var source = source();
        if (!cardSaves.isEmpty()) {
            // The oldest queued save sets the 10 s timeout, and all saves fail together. With no
            // source, they fail at once.
            if (now - cardSaves.get(0).requested() > 10_000_000_000L || source == null) {
                for (var save : cardSaves) {
                    ConsoleMenu.showResult(save.player(), key, ConsoleMenu.RESULT_FAILED);
                }
                cardSaves.clear();
            } else {
                // Asked again every tick. This does nothing while a request is in flight, and
                // re-issues one after a timeout.
                requestState(source, now);
            }
        }
        long interval = CartridgeConfig.server().resumeSnapshotSeconds * 1_000_000_000L;
        if (source != null && (now - lastSnapshot > interval
                || timeline.confirmed() - timeline.base() > MAX_LOG_FRAMES)) {
            lastSnapshot = now;
            requestState(source, now);
        }
        // Keepalive: state goes out at least once a second.
        if (now - lastStateSent > STATE_INTERVAL) broadcastState(now);
    }

    /** Send the session state to synced members: status, present frame,
     *  synced count, holders with their line starts and RTTs, and the source. */
    private void broadcastState(long now) {
        lastStateSent = now;
        var starts = new int[heldBy.length];
        var rtts = new int[heldBy.length];
        for (int p = 0; p < heldBy.length; p++) {
            starts[p] = heldBy[p] != null ? timeline.start(p) : 0;
            var member = heldBy[p] != null ? members.get(heldBy[p]) : null;
            rtts[p] = member != null ? member.rttMs : 0;
        }
        var state = new SessionStatePayload(key, bootId, timeline.status(),
                timeline.present(now), syncedCount(), heldBy.clone(), starts, rtts, sourceId());
        for (var m : members.values()) {
            if (m.synced) send(m, state);
        }
    }

    // ---- Reclamation -------------------------------------------------------

    /** Ends the session: optionally deletes the resume snapshot, and queued
     *  card saves fail. */
    void close(boolean forget) {
        // Members are cleared without leave, so nothing is broadcast on close.
        if (forget) ResumeStore.delete(resumeFile);
        for (var save : cardSaves) ConsoleMenu.showResult(save.player(), key, ConsoleMenu.RESULT_NO_GAME);
        cardSaves.clear();
        members.clear();
    }

    /** Tells a player that their core doesn't match the session's. */
    void sendCoreMismatch(ServerPlayer player) {
        Services.NETWORK.sendToPlayer(player, new CoreMismatchPayload(key, bootId));
    }

    private static void send(Member m, CustomPacketPayload payload) {
        // Players that have disconnected are skipped.
        if (!m.player.hasDisconnected()) Services.NETWORK.sendToPlayer(m.player, payload);
    }
}
