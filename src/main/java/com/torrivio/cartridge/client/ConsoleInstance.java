package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.emu.CoreSpec;
import com.torrivio.cartridge.emu.HostPlatform;
import com.torrivio.cartridge.emu.HostProcess;
import com.torrivio.cartridge.emu.MgbaClock;
import com.torrivio.cartridge.emu.Mouse;
import com.torrivio.cartridge.emu.Natives;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.emu.SharedMemory;
import com.torrivio.cartridge.emu.States;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.net.CoreMismatchPayload;
import com.torrivio.cartridge.net.InputFramesPayload;
import com.torrivio.cartridge.net.SessionInputsPayload;
import com.torrivio.cartridge.net.SessionJoinPayload;
import com.torrivio.cartridge.net.SessionLeavePayload;
import com.torrivio.cartridge.net.SessionLoadPayload;
import com.torrivio.cartridge.net.SessionPingPayload;
import com.torrivio.cartridge.net.SessionPongPayload;
import com.torrivio.cartridge.net.SessionStatePayload;
import com.torrivio.cartridge.net.SessionSyncPayload;
import com.torrivio.cartridge.net.SramUploadPayload;
import com.torrivio.cartridge.net.StateRequestPayload;
import com.torrivio.cartridge.net.StateUploadPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.LinkedSaves;
import com.torrivio.cartridge.netplay.RollbackEngine;
import com.torrivio.cartridge.netplay.Segment;
import com.torrivio.cartridge.netplay.SessionTimeline;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.RomFormats;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * One TV's running console: a worker thread that starts a cartridge-host process, joins the
 * server's netplay session and steps the game with rollback or lockstep.
 */
final class ConsoleInstance {
    /** The most frames one pass of the loop runs live. */
    private static final int MAX_CATCH_UP = 6;
    /** The largest input delay lockstep picks, in frames. */
    private static final int LOCKSTEP_MAX_DELAY = 15;
    /** Rolling back a full window must fit in this share of a frame for rollback to be picked by speed. */
    private static final double ROLLBACK_SHARE = 0.6;
    /** A player this many frames behind fast-forwards through confirmed frames. */
    private static final int FAST_FORWARD_FRAMES = 30;
    /**
     * How far past the last confirmed frame a player may run; a spectator further behind than this
     * skips ahead.
     */
    private static final int MAX_UNCONFIRMED = 120;
    /** How many confirmed frames a spectator keeps in hand. */
    private static final int SPECTATOR_BUFFER = 4;
    /** How often we ping the server. */
    private static final long PING_INTERVAL = 1_000_000_000L;
    /** How long to wait for a sync before asking to join again. */
    private static final long JOIN_RETRY = 10_000_000_000L;
    /** How long a stall lasts before we name who we are waiting for. */
    private static final long WAITING_AFTER = 1_000_000_000L;
    /** How many frames the save must stay unchanged before it is uploaded. */
    private static final int SRAM_QUIET_FRAMES = 120;

    private final CartridgeContents cart;
    private final Path gameDir;
    private final GameKey game;
    private final ConsoleKind kind;
    /** Core options chosen by the player, set after the console kind's own. */
    private final Map<String, String> playerOptions;
    /** The two cartridges of a linked pair, or {@code null} for a single game. */
    private final @Nullable List<CartridgeContents> linked;

    /** The controller ports of this kind of console. */
    private final int ports;
    private final int bootId;
    private final UUID me;

    /** Held buttons per port, set from the client thread. */
    private final AtomicIntegerArray inputs = new AtomicIntegerArray(ConsoleKind.MAX_PORTS);
    /** Mouse motion not yet handed to a frame. */
    private final int[] mouseDx = new int[ConsoleKind.MAX_PORTS], mouseDy = new int[ConsoleKind.MAX_PORTS];
    private final ConcurrentLinkedQueue<Received> inbox = new ConcurrentLinkedQueue<>();
    private final TvAudio audio = new TvAudio();

    private final Thread thread;
    private volatile @Nullable HostProcess liveHost;
    /** How long {@link #stop()} waits for the worker before killing the host. */
    private static final long STOP_TIMEOUT_MILLIS = 5_000;
    private volatile Status status = Status.STARTING;
    private volatile @Nullable Component error;
    /** The host's shared memory, holding video and audio. */
    private volatile @Nullable SharedMemory shm;
    private volatile boolean paused, stopRequested;
    /** The cartridge was pulled out: buzz on the way out. */
    private volatile boolean pulled;
    /** The TV went out of range: a savestate may be uploaded on the way out. */
    private volatile boolean leavingRange;
    /** The SHA-1 of the ROM or BIOS being downloaded, or {@code null}. */
    private volatile @Nullable String downloading;
    /** Whether the server reported the session paused. */
    private volatile boolean sessionPaused;
    /** The player the game is stalled on, or {@code null}. */
    private volatile @Nullable UUID waitingFor;

    /** The server's latest session state. */
    private @Nullable SessionStatePayload state;
    /** Estimates the session's present frame. */
    private SessionClock clock;
    /** The smoothed round trip to the server. */
    private long rttNanos = 100_000_000;
    private long pingSent;
    private int pingNonce;

    /** The input delay in frames, and the votes to change it. */
    private int delay, delayVotes;
    /**
     * -1 until the first delay reading.
     */
    private int delayFrame = -1;

    private double fps = 60.0988;

    /** Whether to wait for confirmed inputs instead of rolling back. */
    private boolean lockstep;

    /** Frames a spectator may run, earned over time. */
    private double spectatorCredit;
    private long lastStep;
    /** When the current stall began, or 0. */
    private long stalledSince;

    /** Memory Card savestates being received in pieces, by frame. */
    private final Map<Integer, byte[]> loading = new HashMap<>();
    /**
     * Bytes received so far, by frame.
     */
    private final Map<Integer, Integer> loadingReceived = new HashMap<>();
    /** The save last uploaded, and a changed one waiting to settle. */
    private byte @Nullable [] sramSent, sramPending;
    /** Scratch buffer for reading a frame for the thumbnail. */
    private @Nullable ByteBuffer thumbnailFrame;

    /**
     * The frame at which sramPending was first seen.
     */
    private int sramPendingFrame;

    /** A payload from the server and when it arrived. */
    private record Received(CustomPacketPayload payload, long nanos) {}

    enum Status {STARTING, DOWNLOADING_ROM, SYNCING, RUNNING, ERROR, STOPPED}

    ConsoleInstance(ConsoleKind kind, CartridgeContents cart, Path gameDir, GameKey game, int bootId,
                    UUID me,
                    Map<String, String> playerOptions, @Nullable List<CartridgeContents> linked) {
        // Must hold two cartridges; only the first two are used.
        this.linked = linked == null ? null : List.copyOf(linked);
        this.kind = kind;
        this.ports = kind.ports();
        this.cart = cart;
        this.gameDir = gameDir;
        this.game = game;
        this.playerOptions = playerOptions;
        this.bootId = bootId;
        this.me = me;
        // A daemon, so it never keeps the JVM alive.
        thread = new Thread(this::run,
                "Cartridge console " + COUNTER.incrementAndGet());
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    CartridgeContents cart() {
        return cart;
    }

    int bootId() {
        return bootId;
    }

    Status status() {
        return status;
    }

    @Nullable Component error() {
        return error;
    }

    /**
     * @return the shared memory while the game is running, otherwise {@code null}
     */
    @Nullable SharedMemory sharedMemory() {
        return status == Status.RUNNING ? shm : null;
    }

    TvAudio audio() {
        return audio;
    }

    /** Sets the buttons held on a port. */
    void setInput(int port, int buttons) {
        inputs.set(port, buttons);
    }

    /** Adds mouse motion for a port; frames take it a limited amount at a time. */
    synchronized void addMouseMotion(int port, int dx, int dy) {
        mouseDx[port] += dx;
        mouseDy[port] += dy;
    }

    /** Takes up to one frame's worth of mouse motion, leaving the rest for later frames. */
    private synchronized int takeMouseMotion(int port) {
        int dx = Mouse.clamp(mouseDx[port]);
        int dy = Mouse.clamp(mouseDy[port]);
        mouseDx[port] -= dx;
        mouseDy[port] -= dy;
        return Mouse.encode(dx, dy, false, false);
    }

    /** Hands the engine this frame's buttons and mouse motion; motion it takes no frame for stays for a later one. */
    private void collect(RollbackEngine engine, int port) {
        int motion = takeMouseMotion(port);
        Segment mine = engine.collectLocal(inputs.get(port) | motion, delay);
        // When the engine takes no frame, the motion goes back for a later one: the shifts read
        // bits 0–6 and 7–13 of the encoded value as signed 7-bit numbers, so 0x7F gives -1 for x.
        if (mine != null) sendInputs(mine);
        else addMouseMotion(port, motion << 25 >> 25, motion << 18 >> 25);
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        audio.setPaused(paused);
    }

    @Nullable String downloading() {
        return downloading;
    }

    /** Whether the session is paused while the game is running. */
    boolean sessionPaused() {
        return sessionPaused && status == Status.RUNNING;
    }

    /** The player the game is stalled on, or {@code null}. */
    @Nullable UUID waitingFor() {
        return waitingFor;
    }

    /** Queues a payload from the server for the worker. */
    void deliver(CustomPacketPayload payload) {
        // The arrival time is taken here, on the delivering thread, for clock and round-trip
        // samples.
        inbox.add(new Received(payload, System.nanoTime()));
        LockSupport.unpark(thread);
    }

    void stop() {
        stopRequested = true;
        LockSupport.unpark(thread);
        // If the worker doesn't finish in time, kill the host it may be stuck on.
        Thread watchdog = new Thread(() -> {
            try {
                thread.join(STOP_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // An interrupted watchdog gives up without killing the host.
                return;
            }
            HostProcess h = liveHost;
            if (thread.isAlive() && h != null) {
                Cartridge.LOGGER.warn("cartridge-host at {} stopped answering; killing it",
                        game.describe());
                h.kill();
            }
        }, thread.getName() + " watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Stops because the TV went out of range. */
    void leaveRange() {
        leavingRange = true;
        stop();
    }

    /** Stops with a buzz, for a pulled cartridge. */
    void pull() {
        pulled = true;
        stop();
    }

    private static final Object SETUP_LOCK = new Object();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private void run() {
        HostProcess host = null;
        try {
            HostPlatform platform = HostPlatform.current().orElse(null);
            if (platform == null) {
                fail(Component.literal(HostPlatform.unsupportedMessage()));
                return;
            }

            byte[] rom = rom(cart);
            if (rom == null) return;
            byte[][] linkedRoms = null;
            if (linked != null) {
                linkedRoms = new byte[2][];
                for (int i = 0; i < 2; i++) {
                    linkedRoms[i] = rom(linked.get(i));
                    if (linkedRoms[i] == null) return;
                }
            }

            var bios = RomFormats.bios(cart.system());
            if (bios.isPresent() && !RomDownloads.hasBios(gameDir, bios.get())) {
                if (download(1, bios.get().sha1(),
                        "cartridge_mod.tv.bios_missing") == null) {
                    return;
                }
            }

            if (!kind.takes(cart.system())) {
                fail(Component.translatable("cartridge_mod.tv.unknown_system", cart.system()));
                return;
            }

            Path hostExe;
            Path core;
            // Consoles starting at the same time must not extract the same files at once.
            synchronized (SETUP_LOCK) {
                hostExe = Natives.extractHost(gameDir, platform);
                core = Natives.extractCore(gameDir, platform, kind.core());
            }
            // A stop during setup starts no host.
            if (stopRequested) return;

            // Each host gets its own shared memory file.
            Path shmDir = SharedMemory.directory(gameDir);
            // The process id and counter give each host its own file name, within and across
            // running clients.
            host = HostProcess.start(hostExe,
                    shmDir.resolve("console-" + ProcessHandle.current().pid() +
                            "-" + COUNTER.incrementAndGet() + ".shm"),
                    gameDir.resolve("cartridge_mod").resolve("system"));
            // Published for the stop watchdog, which kills this host if the worker hangs.
            liveHost = host;

            host.loadCore(core);
            // The player's options are set after the kind's, so for a shared key the player's
            // value is set last.
            for (var option : kind.options().entrySet()) {
                host.setOption(option.getKey(), option.getValue());
            }
            for (var option : playerOptions.entrySet()) {
                host.setOption(option.getKey(), option.getValue());
            }
            HostProcess.AvInfo av = linkedRoms == null
                    ? host.loadGame(kind.gameFileName(cart.system()), rom)
                    : host.loadGameLinked(HostProcess.SUBSYSTEM_GAME_BOY_LINK, new String[]{
                    kind.gameFileName(linked.get(0).system()),
                    kind.gameFileName(linked.get(1).system())}, linkedRoms);
            if (kind.core() == CoreSpec.MGBA) {
                MgbaClock.useEmulatedTime(host);
            }
            if (kind.checksum() == ConsoleKind.Checksum.PICTURE) {
                host.setChecksum(HostProcess.CHECKSUM_PICTURE);
            }
            // Run the boot frames with no input.
            if (kind.bootFrames() > 0) {
                // All-zero inputs, one per port per boot frame.
                host.run(kind.bootFrames(), 6, ports,
                        new int[kind.bootFrames() * ports]);
            }
            // Published only after the boot frames; sharedMemory() also hides it until RUNNING.
            shm = host.sharedMemory();

            session(host, av, kind.core().version());
        } catch (EOFException e) {
            Cartridge.LOGGER.warn("cartridge-host exited unexpectedly", e);
            fail(Component.translatable("cartridge_mod.tv.crashed"));
        } catch (IOException e) {
            Cartridge.LOGGER.warn("Console failed", e);
            fail(Component.translatable("cartridge_mod.tv.error", String.valueOf(e.getMessage())));
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the thread ends without an error status.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Cartridge.LOGGER.error("Console failed", t);
            fail(Component.translatable("cartridge_mod.tv.error", t.toString()));
        } finally {
            // Leave is sent even if the join never happened.
            send(new SessionLeavePayload(game, bootId));
            if (pulled) buzz();

            audio.close();
            if (host != null) host.close();
            liveHost = null;
            // An ERROR status is kept.
            if (status != Status.ERROR) status = Status.STOPPED;
        }
    }

    private byte @Nullable [] rom(CartridgeContents cartridge)
            throws IOException, InterruptedException {
        byte[] rom = RomCache.get(gameDir, cartridge.romSha1()).orElse(null);
        // The cache first, then a download.
        return rom != null ? rom
                : download(0, cartridge.romSha1(), "cartridge_mod.tv.rom_missing");
    }

    /** Downloads a ROM (kind 0) or BIOS (kind 1); {@code null} when it is missing. */
    private byte @Nullable [] download(int kind, String sha1, String missingKey)
            throws IOException, InterruptedException {
        status = Status.DOWNLOADING_ROM;
        downloading = sha1;
        try {
            // Ends early once a stop is requested.
            return RomDownloads.await(kind, sha1, () -> stopRequested);
        } catch (RomDownloads.MissingException e) {
            fail(Component.translatable(missingKey));
            return null;
        } finally {
            downloading = null;
            // A failure's ERROR status is kept; otherwise the status goes back to starting.
            if (status == Status.DOWNLOADING_ROM) status = Status.STARTING;
        }
    }

    /** Joins the server's session and runs the game until stopped. */
    private void session(HostProcess host, HostProcess.AvInfo av, String coreVersion)
            throws IOException {
        RollbackEngine.Emulator emu = emulator(host);
        byte[] bootState = emu.serialize();
        // fps must be set before the speed test below, which divides a second by it.
        fps = av.fps();
        lockstep = switch (kind.netplay()) {
            case ROLLBACK -> false;
            case LOCKSTEP -> true;
            // Rollback only if this machine rolls back fast enough.
            case BY_SPEED -> !rollsBackInTime(host, emu, bootState);
        };

        status = Status.SYNCING;
        state = null;
        sessionPaused = false;
        clock = new SessionClock(av.fps());
        RollbackEngine engine = null;
        byte[] syncState = null;
        int syncBase = 0;
        int syncReceived = 0;
        long joined = System.nanoTime();
        send(new SessionJoinPayload(game, bootId, coreVersion, av.fps()));

        short[] audioBuffer = new short[32768];
        // Starts at the current position, so audio from the boot frames is never played.
        long audioPos = shm.audioPosition();
        lastStep = System.nanoTime();

        while (!stopRequested) {
            long now = System.nanoTime();

            Received r;
            while ((r = inbox.poll()) != null) {
                CustomPacketPayload payload = r.payload();
                if (payload instanceof SessionSyncPayload s) {
                    if (s.offset() == 0) {
                        // A new sync starts over.
                        engine = null;
                        status = Status.SYNCING;
                        syncBase = s.baseFrame();
                        syncState = s.total() > 0 ? new byte[s.total()] : null;
                        syncReceived = 0;
                    }
                    // Pieces are taken only in order and only if they fit. A stray piece is
                    // ignored, and the sync stays open until a piece at offset 0 arrives.
                    if (syncState != null && s.offset() == syncReceived &&
                            syncReceived + s.data().length <= syncState.length) {
                        System.arraycopy(s.data(), 0, syncState, syncReceived, s.data().length);
                        syncReceived += s.data().length;
                    }
                    // Wait for the remaining pieces. A total of 0 means no state, and the sync
                    // completes at once from boot.
                    if (syncState != null && syncReceived != syncState.length) continue;

                    if (syncState != null) syncState = fromNetwork(syncState);
                    // Without a synced state the game starts from boot; a synced one is loaded,
                    // run for a frame and loaded again.
                    emu.unserialize(syncState != null ? syncState : bootState);
                    // The muted frame's effects are discarded; only the second load decides where
                    // the engine starts.
                    if (syncState != null) {
                        host.run(1, HostProcess.RUN_MUTE, ports, new int[ports]);
                        emu.unserialize(syncState);
                    }
                    // The save is loaded only when starting from boot; after a synced state
                    // sramSent keeps its earlier value.
                    if (syncState == null) {
                        sramSent = loadSram(host, s.sram());
                    }
                    engine = new RollbackEngine(emu, syncBase, ports);
                    syncState = null;
                    loading.clear();
                    loadingReceived.clear();
                    // A session state that came before the sync still decides our port.
                    if (state != null) applyHolder(engine);
                } else if (payload instanceof SessionInputsPayload in && engine != null) {
                    clock.sample(in.present(), r.nanos(), rttNanos, now);
                    boolean ok = true;
                    for (Segment seg : in.segments()) {
                        ok &= engine.addInputs(seg.port(), seg.start(), seg.buttons());
                    }
                    for (int i = 0; i < in.eventFrames().length; i++) {
                        engine.addEvent(in.eventFrames()[i], in.eventFlags()[i]);
                    }
                    if (!ok) {
                        // Inputs that don't fit mean we lost track: join again.
                        joined = now;
                        engine = rejoin(coreVersion, av.fps());
                    }
                } else if (payload instanceof SessionLoadPayload load && engine != null) {
                    receiveLoad(engine, load);
                } else if (payload instanceof SessionStatePayload st) {
                    state = st;
                    sessionPaused = st.status() == SessionTimeline.PAUSED;
                    clock.sample(st.present(), r.nanos(), rttNanos, now);
                    if (engine != null) applyHolder(engine);
                } else if (payload instanceof StateRequestPayload rq && engine != null) {
                    uploadState(engine, rq.requestId());
                } else if (payload instanceof SessionPongPayload pong &&
                        pong.nonce() == pingNonce) {
                    // Uses the arrival time from deliver, so time spent waiting in the inbox isn't
                    // counted. A pong with any other nonce is ignored.
                    long rtt = r.nanos() - pingSent;
                    // Smooths the round trip with a quarter weight on the new sample: 100 ms, then
                    // a 200 ms sample, gives 125 ms.
                    rttNanos = (rttNanos * 3 + rtt) / 4;
                    clock.sample(pong.present(), r.nanos(), rttNanos, now);
                } else if (payload instanceof CoreMismatchPayload) {
                    fail(Component.translatable("cartridge_mod.tv.core_differs"));
                    return;
                }
            }

            if (engine == null) {
                // Ask again if no sync has started in time.
                if (now - joined > JOIN_RETRY && syncState == null) {
                    joined = now;
                    send(new SessionJoinPayload(game, bootId, coreVersion, av.fps()));
                }
                LockSupport.parkNanos(5_000_000);
                continue;
            }

            // Set on every pass with an engine, so the status returns to RUNNING after each
            // resync.
            status = Status.RUNNING;

            if (paused) {
                // Time spent paused isn't owed to the spectator's pace.
                audio.idle();
                lastStep = now;
                LockSupport.parkNanos(10_000_000);
                continue;
            }

            if (now - pingSent > PING_INTERVAL) {
                pingSent = now;
                // Sends the smoothed round trip in milliseconds; only a pong echoing this nonce is
                // used.
                send(new SessionPingPayload(game, bootId, ++pingNonce, (int) (rttNanos / 1_000_000)));
            }

            int ran;
            try {
                engine.repair();
                ran = engine.myPort() >= 0 ? stepPlayer(engine, now) : stepSpectator(engine, now);
            } catch (RollbackEngine.DesyncException e) {
                Cartridge.LOGGER.warn("Console at {} lost track of the game ({}): joining again",
                        game.describe(), e.getMessage());
                joined = now;
                engine = rejoin(coreVersion, av.fps());
                continue;
            }

            // Report the checksums of confirmed frames.
            for (long[] check : engine.takeFinalChecksums()) {
                send(new ChecksumPayload(game, bootId, (int) check[0], check[1]));
            }

            watchSram(engine);

            if (ran > 0) {
                long end = shm.audioPosition();
                // At most the latest 16,384 positions are read, and anything older is dropped.
                // Only what was read is pushed.
                long from = Math.max(audioPos, end - 16_384);
                // readAudio returns the position reached, which is where the next read starts.
                audioPos = shm.readAudio(from, audioBuffer);
                audio.push(audioBuffer, (int) (audioPos - from), av.sampleRate());
            } else {
                // Nothing ran: sleep about a millisecond instead of spinning.
                LockSupport.parkNanos(1_000_000);
            }
        }

        // The source uploads a save that changed since the last upload.
        if (engine != null && isSource()) {
            byte[] sram = saves(host);
            if (sram.length > 0 && !Arrays.equals(sram, sramSent)) {
                uploadSram(sram);
            }
        }
        // Leaving range, the last member, or the source of a handheld game, uploads a savestate.
        if (leavingRange && engine != null && state != null &&
                (state.members() <= 1 || game.isHandheld() && isSource())) {
            uploadState(engine, -1);
        }
    }

    /** Whether the server names us the source of the session's save. */
    private boolean isSource() {
        return state != null && me.equals(state.source());
    }

    /**
     * Loads a save into the core, fitted to the core's save size, and returns what the core holds
     * afterwards.
     */
    private byte[] loadSram(HostProcess host, byte[] save) throws IOException {
        if (linked == null) {
            byte[] current = host.getSram();
            // With either side empty nothing is loaded, and the core's own save is returned.
            if (save.length != 0 && current.length != 0) {
                // Pads with zeros or cuts to the core's size, so an 8 KiB save in a 32 KiB core is
                // zero-filled past 8 KiB.
                byte[] fitted = Arrays.copyOf(save, current.length);
                host.setSram(fitted);
                return fitted;
            }
            return current;
        }
        List<byte[]> saves = LinkedSaves.unpack(save, 2);
        // A pack that doesn't unpack leaves both saves as the core has them.
        for (int i = 0; i < 2 && saves != null; i++) {
            int memory = i == 0 ? HostProcess.MEMORY_GAME_BOY_1_SRAM : HostProcess.MEMORY_GAME_BOY_2_SRAM;
            byte[] current = host.getMemory(memory);
            if (saves.get(i).length > 0 && current.length > 0) {
                host.setMemory(memory, Arrays.copyOf(saves.get(i), current.length));
            }
        }
        return saves(host);
    }

    /** The core's save memory; for a linked pair, both saves packed together. */
    private byte[] saves(HostProcess host) throws IOException {
        if (linked == null) return host.getSram();
        byte[] first = host.getMemory(HostProcess.MEMORY_GAME_BOY_1_SRAM);
        byte[] second = host.getMemory(HostProcess.MEMORY_GAME_BOY_2_SRAM);
        // Empty when neither game has save memory; the callers' length checks then skip it.
        return first.length == 0 && second.length == 0 ? new byte[0]
                : LinkedSaves.pack(List.of(first, second));
    }

    /**
     * Collects a Memory Card savestate in pieces and hands it to the engine once whole. A piece out
     * of order drops it.
     */
    private void receiveLoad(RollbackEngine engine, SessionLoadPayload p) {
        // Offset 0 starts the frame over and drops any half-received copy.
        if (p.offset() == 0) {
            loading.put(p.frame(), new byte[p.total()]);
            loadingReceived.put(p.frame(), 0);
        }
        byte[] data = loading.get(p.frame());
        int received = loadingReceived.getOrDefault(p.frame(), -1);
        // A piece with no started buffer, out of order or too long drops the whole frame.
        if (data == null || p.offset() != received || received + p.data().length > data.length) {
            loading.remove(p.frame());
            loadingReceived.remove(p.frame());
            return;
        }
        System.arraycopy(p.data(), 0, data, received, p.data().length);
        received += p.data().length;
        if (received < data.length) {
            loadingReceived.put(p.frame(), received);
            return;
        }
        loading.remove(p.frame());
        loadingReceived.remove(p.frame());
        // A failed inflate loses only this load; the game goes on.
        try {
            engine.addLoad(p.frame(), fromNetwork(data));
        } catch (IOException e) {
            Cartridge.LOGGER.warn("A Memory Card's savestate for {} didn't unpack", game.describe(), e);
        }
    }

    /**
     * While we are the source, uploads the save once it has changed and then stayed the same for
     * {@link #SRAM_QUIET_FRAMES} frames.
     */
    private void watchSram(RollbackEngine engine) {
        boolean source = isSource();
        engine.trackSram(source);
        // A non-source forgets both saves. On becoming the source, its current save then counts as
        // changed and is uploaded after the quiet period.
        if (!source) {
            sramPending = null;
            sramSent = null;
            return;
        }
        RollbackEngine.Snapshot sample = engine.takeFinalSram();
        // No sample, or an empty save, changes nothing.
        if (sample == null || sample.state().length == 0) return;
        byte[] sram = sample.state();
        // A change restarts the count. A save that changes at frame 1000 and then holds is
        // uploaded on the first sample at frame 1120 or later. Frames are the samples' own, not
        // wall time.
        if (Arrays.equals(sram, sramSent)) {
            sramPending = null;
        } else if (!Arrays.equals(sram, sramPending)) {
            sramPending = sram;
            sramPendingFrame = sample.frame();
        } else if (sample.frame() - sramPendingFrame >= SRAM_QUIET_FRAMES) {
            uploadSram(sram);
        }
    }

    private void uploadSram(byte[] sram) {
        // Every piece carries the total length and its offset, and the last may be short. An empty
        // save sends nothing yet still counts as sent.
        for (int off = 0; off < sram.length; off += SramUploadPayload.MAX_CHUNK) {
            int n = Math.min(SramUploadPayload.MAX_CHUNK, sram.length - off);
            send(new SramUploadPayload(game, bootId, sram.length, off,
                    Arrays.copyOfRange(sram, off, off + n)));
        }
        sramSent = sram;
        sramPending = null;
    }

    /**
     * The current frame scaled down to a 64x48 RGB565 thumbnail, or an empty array without a frame.
     */
    private byte[] thumbnail() {
        if (thumbnailFrame == null) {
            // Allocated once and reused: 1280x240 at 4 bytes per pixel is 1,228,800 bytes.
            thumbnailFrame = ByteBuffer.allocateDirect(1280 * 240 * 4);
        }
        SharedMemory.Frame f = shm == null ? null : shm.readFrame(thumbnailFrame);
        if (f == null || f.width() <= 0 || f.height() <= 0) return new byte[0];
        int w = 64, h = 48;
        byte[] out = new byte[w * h * 2];
        for (int y = 0; y < h; y++) {
            // Each thumbnail pixel averages a box of source pixels, so a 240-row frame gives 5
            // rows per box. max keeps at least one row when the source has fewer than 48.
            int y0 = y * f.height() / h, y1 = Math.max(y0 + 1, (y + 1) * f.height() / h);
            for (int x = 0; x < w; x++) {
                int x0 = x * f.width() / w, x1 = Math.max(x0 + 1, (x + 1) * f.width() / w);
                int r = 0, g = 0, b = 0, n = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        // 4 bytes per source pixel; the first three are read as red, green and
                        // blue.
                        int i = (sy * f.width() + sx) * 4;
                        r += thumbnailFrame.get(i) & 0xff;
                        g += thumbnailFrame.get(i + 1) & 0xff;
                        b += thumbnailFrame.get(i + 2) & 0xff;
                        n++;
                    }
                }
                // Packs the averages into 5-6-5 bits: 255, 128 and 0 give 0xFC00.
                int rgb565 = ((r / n) >> 3) << 11 | ((g / n) >> 2) << 5 | (b / n) >> 3;
                // High byte first.
                out[(y * w + x) * 2] = (byte) (rgb565 >> 8);
                out[(y * w + x) * 2 + 1] = (byte) rgb565;
            }
        }
        return out;
    }

    /** Asks to join again; returns {@code null} as the engine until the next sync. */
    private @Nullable RollbackEngine rejoin(String coreVersion, double fps) {
        status = Status.SYNCING;
        send(new SessionJoinPayload(game, bootId, coreVersion, fps));
        return null;
    }

    private void applyHolder(RollbackEngine engine) {
        int port = -1;
        for (int p = 0; p < ports; p++) {
            // The last port we hold wins; -1 means we hold none.
            if (me.equals(state.holder(p))) port = p;
        }
        // start is read only for a port we hold.
        engine.setHolder(port, port >= 0 ? state.start(port) : 0);
    }

    private int stepPlayer(RollbackEngine engine, long now) throws IOException {
        if (!clock.known()) return 0;
        int port = engine.myPort();

        if (lockstep) {
            // Lockstep sends inputs ahead by the delay even when no frame is due.
            updateDelay(engine);
            collect(engine, port);
        }

        // Whole frames the session clock says are owed. None owed also clears any stall.
        int due = (int) Math.floor(clock.present(now)) - engine.frame();
        if (due <= 0) {
            stalledSince = 0;
            waitingFor = null;
            return 0;
        }

        int ran = 0;
        // Confirmed frames not yet run: with confirmed 100 and frame 95 this is 6.
        int confirmedAhead = engine.confirmed() + 1 - engine.frame();
        if (due > FAST_FORWARD_FRAMES && confirmedAhead > 0) {
            // Leaves MAX_CATCH_UP frames of the debt for live running. With 40 due and 50
            // confirmed ahead, 34 are fast-forwarded and 6 remain. Since due is over 30 here, n is
            // always positive.
            int n = Math.min(due - MAX_CATCH_UP, confirmedAhead);
            engine.fastForward(n);
            due -= n;
            ran += n;
        }

        int runnable = runnableFrames(engine, true);
        int n = Math.min(Math.min(due, MAX_CATCH_UP), runnable);

        updateDelay(engine);

        for (int i = 0; i < n; i++) {
            collect(engine, port);
            engine.repair();
            engine.runLive();
        }
        ran += n;
        // It only counts as a stall when nothing could run, not when nothing was due.
        noteStall(engine, n == 0 && runnable <= 0, now, true);
        return ran;
    }

    /**
     * Runs confirmed frames at about the game's speed, a little faster or slower to keep
     * {@link #SPECTATOR_BUFFER} frames in hand, and skips ahead when far behind.
     */
    private int stepSpectator(RollbackEngine engine, long now) throws IOException {
        int available = engine.confirmed() + 1 - engine.frame();
        // Far behind: skip all but SPECTATOR_BUFFER frames, so 130 available fast-forwards 126.
        // Credit and the step time start over.
        if (available > MAX_UNCONFIRMED) {
            engine.fastForward(available - SPECTATOR_BUFFER);
            spectatorCredit = 0;
            lastStep = now;
            return available - SPECTATOR_BUFFER;
        }
        // The pace follows the buffer. 4 frames in hand gives 1.0 and 0 gives 0.88. 21 or more
        // reaches the 1.5 cap, and -1 or less the 0.85 floor.
        double speed = 1 + Math.clamp((available - SPECTATOR_BUFFER) * 0.03, -0.15, 0.5);
        // Credit grows with elapsed time at the game's rate, about one frame per 16.6 ms at 60
        // fps. It is capped at MAX_CATCH_UP so a long gap can't release a burst.
        spectatorCredit = Math.min(spectatorCredit +
                (now - lastStep) * fps / 1_000_000_000d * speed, MAX_CATCH_UP);
        lastStep = now;
        int n = Math.min((int) spectatorCredit, Math.max(0, available));
        if (n <= 0) {
            // With nothing confirmed, banked credit is cut to one frame so arriving inputs are not
            // run in a rush.
            if (available <= 0) spectatorCredit = Math.min(spectatorCredit, 1.0);
            noteStall(engine, available <= 0 && !sessionPaused, now, false);
            return 0;
        }
        spectatorCredit -= n;
        for (int i = 0; i < n; i++) engine.runLive();
        noteStall(engine, false, now, false);
        return n;
    }

    /** How many frames may run now. */
    private int runnableFrames(RollbackEngine engine, boolean player) {
        if (lockstep) {
            // Lockstep runs only frames whose inputs are all confirmed.
            return engine.confirmed() + 1 - engine.frame();
        }
        // Even with every other input known, nothing runs more than MAX_UNCONFIRMED past the last
        // confirmed frame.
        int limit = engine.confirmed() + MAX_UNCONFIRMED;
        int window = window();
        for (int p = 0; p < ports; p++) {
            UUID holder = state != null ? state.holder(p) : null;
            // A player is not limited by its own port.
            if (holder == null || player && holder.equals(me)) continue;
            // Another holder's port lets us run at most the rollback window past its last known
            // input.
            limit = Math.min(limit, engine.known(p) + window);
        }
        // Counts frames from the current one up to the limit, inclusive. At frame 200, with
        // another port known to 195 and a window of 8, the limit is 203 and 4 frames may run. Zero
        // or less means wait.
        return limit - engine.frame() + 1;
    }

    /**
     * Once a stall in a running session has lasted {@link #WAITING_AFTER}, names the holder whose
     * inputs are furthest behind.
     */
    private void noteStall(RollbackEngine engine, boolean stalled, long now, boolean player) {
        if (stalled && state != null && state.status() == SessionTimeline.RUNNING) {
            if (stalledSince == 0) stalledSince = now;
            if (now - stalledSince < WAITING_AFTER) return;
            UUID slowest = null;
            int least = Integer.MAX_VALUE;
            for (int p = 0; p < ports; p++) {
                UUID holder = state.holder(p);
                if (holder == null || player && holder.equals(me)) continue;
                if (engine.known(p) < least) {
                    least = engine.known(p);
                    slowest = holder;
                }
            }
            waitingFor = slowest;
        } else {
            stalledSince = 0;
            waitingFor = null;
        }
    }

    /**
     * Every 60 frames, moves the input delay one step toward what the round trips suggest after two
     * votes in a row. Lockstep raises it at once.
     */
    private void updateDelay(RollbackEngine engine) {
        // The first lockstep call backdates the last reading by 60 frames so a delay is chosen at
        // once.
        if (lockstep && delayFrame < 0) delayFrame = engine.frame() - 60;
        boolean reading = engine.frame() % 60 == 0 ||
                lockstep && engine.frame() - delayFrame >= 60;
        // This runs more than once per pass and the frame may not advance between passes, so a
        // frame gives at most one reading.
        if (!reading || engine.frame() == delayFrame) return;
        delayFrame = engine.frame();

        double frameMs = 1000.0 / fps;
        double myRtt = rttNanos / 1_000_000.0;
        int target = 0;
        if (lockstep) {
            double ms = myRtt;
            for (int p = 0; p < ports; p++) {
                UUID holder = state != null ? state.holder(p) : null;
                if (holder == null || holder.equals(me)) continue;
                ms = Math.max(ms, (myRtt + state.rtt(p)) / 2);
            }
            // Lockstep takes the larger of our own round trip and each pair's average, plus one
            // frame. 50 ms at 60 fps is ceil(3.005) + 1 = 5 frames, held to 1..15.
            target = Math.clamp((int) Math.ceil(ms / frameMs) + 1, 1, LOCKSTEP_MAX_DELAY);
            // Lockstep raises the delay in one jump and clears the votes; lowering goes through
            // the one-step vote below.
            if (target > delay) {
                delay = target;
                delayVotes = 0;
                return;
            }
        } else {
            // Only the last other holder found is considered.
            int other = -1;
            for (int p = 0; p < ports; p++) {
                UUID holder = state != null ? state.holder(p) : null;
                if (holder != null && !holder.equals(me)) other = p;
            }
            if (other >= 0) {
                double oneWayMs = (myRtt + state.rtt(other)) / 2;
                // Only a third of the one-way time becomes delay. Round trips of 80 and 100 ms
                // give 90 ms, which is 5.4 frames; a third is 1.8, rounded to 2 and held to
                // 0..maxDelay.
                target = Math.clamp(Math.round(oneWayMs / frameMs / 3), 0, maxDelay());
            }
        }
        // Two readings in a row that differ from the delay move it one frame toward the target; a
        // matching reading resets the count.
        if (target == delay) delayVotes = 0;
        else if (++delayVotes >= 2) {
            delay += Integer.signum(target - delay);
            delayVotes = 0;
        }
    }

    private static int maxDelay() {
        return CartridgeConfig.synced().maxInputDelayFrames;
    }

    private static int window() {
        return CartridgeConfig.synced().rollbackFrames;
    }

    private void sendInputs(Segment segment) {
        int[] buttons = segment.buttons();
        // Splits the inputs into pieces of at most MAX_FRAMES, each tagged with its own start
        // frame.
        for (int off = 0; off < buttons.length; off += InputFramesPayload.MAX_FRAMES) {
            int n = Math.min(InputFramesPayload.MAX_FRAMES, buttons.length - off);
            send(new InputFramesPayload(game, bootId, segment.port(), segment.start() + off,
                    Arrays.copyOfRange(buttons, off, off + n)));
        }
    }

    /** Uploads the latest confirmed state in pieces, with a thumbnail in the first. */
    private void uploadState(RollbackEngine engine, int requestId) throws IOException {
        RollbackEngine.Snapshot snapshot = engine.finalState();
        byte[] data = kind.deflatesStates() ? States.deflate(snapshot.state()) : snapshot.state();
        byte[] thumbnail = thumbnail();
        for (int off = 0; off < data.length; off += StateUploadPayload.MAX_CHUNK) {
            int n = Math.min(StateUploadPayload.MAX_CHUNK, data.length - off);
            // The thumbnail goes only in the first piece.
            send(new StateUploadPayload(game, bootId, requestId, snapshot.frame(), data.length, off,
                    Arrays.copyOfRange(data, off, off + n),
                    off == 0 ? thumbnail : new byte[0]));
        }
    }

    /** Sends to the server while connected; a failure is only logged. */
    private static void send(CustomPacketPayload payload) {
        try {
            // Without a connection the payload is dropped. A send failure is logged at debug and
            // the loop goes on.
            if (Minecraft.getInstance().getConnection() != null) {
                Services.NETWORK.sendToServer(payload);
            }
        } catch (RuntimeException e) {
            Cartridge.LOGGER.debug("Couldn't send {}", payload.type().id(), e);
        }
    }

    private byte[] fromNetwork(byte[] state) throws IOException {
        return kind.deflatesStates() ? States.inflate(state) : state;
    }

    /**
     * Times rolling back a full window, best of four, and restores the boot state afterwards.
     *
     * @return whether it fits in {@link #ROLLBACK_SHARE} of a frame
     */
    private boolean rollsBackInTime(HostProcess host, RollbackEngine.Emulator emu, byte[] bootState)
            throws IOException {
        int window = Math.max(1, window());
        int[] none = new int[ports];
        // Runs 30 frames with no input, and timing starts from the state they reach.
        host.run(30, 6, ports, new int[30 * ports]);
        byte[] state = emu.serialize();

        long best = Long.MAX_VALUE;
        // Each attempt loads that state, then for every frame of the window saves and runs one
        // frame; the fastest of four counts. At 60 fps the budget is 0.6 × 16.6 ms, about 10 ms.
        for (int attempt = 0; attempt < 4; attempt++) {
            long start = System.nanoTime();
            emu.unserialize(state);
            for (int i = 0; i < window; i++) {
                emu.serialize();
                host.run(1, 6, ports, none);
            }
            best = Math.min(best, System.nanoTime() - start);
        }
        // Back to boot, so the session starts as if no test had run.
        emu.unserialize(bootState);

        double frameNanos = 1_000_000_000d / fps;
        boolean fast = best <= ROLLBACK_SHARE * frameNanos;
        Cartridge.LOGGER.info("{}: rolling back {} frames takes {} ms of a {} ms frame: {}",
                game.describe(), window,
                String.format("%.1f", best / 1_000_000.0),
                String.format("%.1f", frameNanos / 1_000_000.0),
                fast ? "rollback" : "lockstep");
        return fast;
    }

    /** The rollback engine's view of the host. */
    private RollbackEngine.Emulator emulator(HostProcess host) {
        return new RollbackEngine.Emulator() {
            @Override
            public void run(int frames, int flags, int[] in) throws IOException {
                // Inputs are mapped in place before the host sees them.
                kind.mapInputs(in, frames);
                host.run(frames, flags, ports, in);
            }

            @Override
            public byte[] serialize() throws IOException {
                return host.serialize();
            }

            @Override
            public void unserialize(byte[] state) throws IOException {
                host.unserialize(state);
            }

            @Override
            public void reset() throws IOException {
                host.reset();
            }

            @Override
            public long checksum() throws IOException {
                return host.checksum();
            }

            @Override
            public byte[] sram() throws IOException {
                return saves(host);
            }

            @Override
            public void setDevices(int word) throws IOException {
                for (int port = 0; port < ports; port++) {
                    // Devices other than 1 and 2 fall back to 0.
                    host.setPortDevice(port, switch (SessionTimeline.device(word, port)) {
                        case SessionTimeline.DEVICE_GUN -> HostProcess.DEVICE_LIGHT_GUN;
                        case SessionTimeline.DEVICE_MOUSE -> HostProcess.DEVICE_MOUSE;
                        default -> HostProcess.DEVICE_PAD;
                    });
                }
            }
        };
    }

    /** Plays a short, fading buzz of square wave and noise. */
    private void buzz() {
        int rate = 48_000;
        int chunk = 800;
        short[] buffer = new short[chunk * 2];
        long seed = 25214903917L;
        // 24 chunks of 800 samples at 48 kHz make 0.4 s, each chunk about 16.7 ms.
        for (int c = 0; c < 24; c++) {
            for (int i = 0; i < chunk; i++) {
                int t = c * chunk + i;
                // Falls linearly from 1 toward 0 over the whole buzz.
                double fade = 1 - t / (24.0 * chunk);
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // Flips every 100 samples, giving a 240 Hz square.
                double square = ((t / 100) & 1) == 0 ? 1 : -1;
                // 16 bits from the top of the state, scaled to -1..1.
                double noise = ((seed >>> 40) & 0xffff) / 32768.0 - 1;
                // Peaks at 9000 of the 16-bit range.
                short s = (short) ((square * 0.6 + noise * 0.4) * fade * 9000);
                // The same sample goes to both channels, interleaved.
                buffer[i * 2] = s;
                buffer[i * 2 + 1] = s;
            }
            audio.push(buffer, chunk, rate);
            // Waits one chunk's play time, 16,666,666 ns, so chunks go out at the pace they play.
            LockSupport.parkNanos(chunk * 1_000_000_000L / rate);
        }
    }

    private void fail(Component message) {
        error = message;
        status = Status.ERROR;
    }
}
