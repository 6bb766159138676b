package com.torrivio.cartridge.netplay;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.item.MemoryCardContents;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.net.InputFramesPayload;
import com.torrivio.cartridge.net.SessionJoinPayload;
import com.torrivio.cartridge.net.SessionLeavePayload;
import com.torrivio.cartridge.net.SessionPingPayload;
import com.torrivio.cartridge.net.SramUploadPayload;
import com.torrivio.cartridge.net.StateUploadPayload;
import com.torrivio.cartridge.save.SaveServer;
import com.torrivio.cartridge.save.SaveStore;
import com.torrivio.cartridge.util.Compat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The server's registry of {@linkplain NetSession sessions}, keyed by game.
 *
 * <p>A game runs either inside a <em>block</em>, hosted by a {@link ConsoleBlockEntity},
 * or in a <em>handheld</em>, hosted through {@link Handhelds}. NetSession only knows
 * {@link GameHost}; finding the host and the resume file for a game happens here.
 *
 * <p>Handheld sessions are keyed by the handheld's id alone. When the handheld can no
 * longer be found, its session ends after {@link #PUT_AWAY_GRACE}, or at once if nobody
 * is left in it; see {@link #tickHandhelds}.
 */
public final class NetSessions {
    /**
     * A game: its dimension and its key. The dimension is null for handhelds, whose
     * key alone identifies them.
     */
    private record Id(@Nullable ResourceKey<Level> dimension, GameKey key) {}

    /**
     * At most one live session per game. These maps are static and outlive any one server, so
     * every entry point calls bind first.
     */
    private static final Map<Id, NetSession> SESSIONS = new HashMap<>();

    /**
     * The emulator core a game was last restarted for after a core mismatch; handed to
     * the next session of that game as its reference core. Kept beyond the session.
     */
    private static final Map<Id, String> LATEST_CORE = new HashMap<>();

    /**
     * Recently ended sessions, kept for {@link #ENDED_GRACE} so that a battery save
     * upload from the session's source can still be stored after the session is gone.
     */
    private static final Map<Id, Ended> ENDED = new HashMap<>();
    /** Ten seconds, in nanoseconds. */
    private static final long ENDED_GRACE = 10_000_000_000L;

    /**
     * How long a session outlives the handheld that started it — see
     * {@link #tickHandhelds}. Ten seconds, in nanoseconds.
     */
    private static final long PUT_AWAY_GRACE = 10_000_000_000L;

    /** When each handheld session was first seen without its handheld; absent once it
     *  comes back or has never been away. */
    private static final Map<Id, Long> PUT_AWAY = new HashMap<>();

    /**
     * The server the maps belong to. It is null after reset, so the next bind adopts any server
     * without clearing a second time.
     */
    @Nullable private static MinecraftServer server;

    private NetSessions() {}

    /** Sessions exist for one server's lifetime; a different server resets them.
     *  See {@link #reset}. */
    private static void bind(@Nullable MinecraftServer s) {
        // A null server leaves the current state alone, and the same server again is a no-op; only
        // a different server clears everything.
        if (s == null || s == server) return;
        reset();
        server = s;
    }

    /** Forget every session without telling anyone. */
    public static void reset() {
        SESSIONS.clear();
        LATEST_CORE.clear();
        ENDED.clear();
        PUT_AWAY.clear();
        SRAM_UPLOADS.clear();
        server = null;
    }

    /**
     * Until is a System.nanoTime deadline, compared only against other nanoTime readings.
     */
    private record Ended(int bootId, List<UUID> carts, @Nullable UUID source, long until) {}

    private static Id id(Level level, GameKey key) {
        // A handheld's Id drops the dimension, so its session is found from any dimension.
        // Consoles at the same position in different dimensions stay distinct.
        return new Id(key.isHandheld() ? null : level.dimension(), key);
    }

    /** The session of a game, looked up in this level's dimension (handhelds in any). */
    @Nullable
    private static NetSession session(Level level, GameKey key) {
        // Binding before the lookup keeps a new server from seeing sessions left over from the
        // previous one.
        bind(level.getServer());
        return SESSIONS.get(id(level, key));
    }

    @Nullable
    private static NetSession session(ServerPlayer player, GameKey key, int bootId) {
        NetSession s = session(Compat.level(player), key);
        // A packet carrying another boot's id finds no session, so input from before a reboot is
        // dropped.
        return s != null && s.bootId == bootId ? s : null;
    }

    // ---- Where a game lives. The only place that knows two hosting models exist. ----

    /**
     * The host of a game: a loaded console block at the key's position, or for a
     * handheld its record, regardless of the level.
     */
    @Nullable
    private static GameHost host(ServerLevel level, GameKey key) {
        if (key.isHandheld()) return Handhelds.host(level.getServer(), key.handheld());
        BlockPos pos = key.console();
        // Checking isLoaded first makes a position in an unloaded chunk yield no host.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ConsoleBlockEntity c ? c : null;
    }

    /** {@link #host} for code that only has a session's id. */
    @Nullable
    private static GameHost host(MinecraftServer server, Id id) {
        if (id.key().isHandheld()) return Handhelds.host(server, id.key().handheld());
        // getLevel gives null for a dimension the server no longer has; that game then has no
        // host.
        ServerLevel level = server.getLevel(id.dimension());
        return level != null ? host(level, id.key()) : null;
    }

    /** Where this game's resume point is written. Handheld resumes live in their own
     *  directory, named by the handheld's id instead of coordinates. */
    static Path resumeFile(ServerLevel level, GameKey key) {
        Path dir = level.getServer().getWorldPath(LevelResource.ROOT).resolve("cartridge_mod");
        if (key.isHandheld()) return ResumeStore.handheldFile(dir, key.handheld());
        ResourceLocation dim = level.dimension().location();
        BlockPos pos = key.console();
        return ResumeStore.file(dir, dim.getNamespace(), dim.getPath(), pos.getX(), pos.getY(), pos.getZ());
    }

    // ---- Packet entry points ----

    public static void onJoin(SessionJoinPayload p, ServerPlayer player) {
        ServerLevel level = Compat.level(player);
        bind(level.getServer());
        GameKey key = p.game();
        GameHost console = host(level, key);
        // The host must be in the joiner's own level; a handheld held in another dimension is
        // refused.
        if (console == null || console.serverLevel() != level) return;
        CartridgeContents cart = console.contents();
        double reach = console.reach();
        // Reach is compared squared to avoid a square root. The negated fps tests also reject NaN,
        // which fails both comparisons; only 1 < fps < 1000 passes.
        if (!console.powered()
                || console.bootId() != p.bootId()
                || cart == null
                || player.distanceToSqr(console.where()) > reach * reach
                || !(p.fps() > 1.0)
                || !(p.fps() < 1000.0)) {
            return;
        }

        Id id = id(level, key);
        NetSession s = SESSIONS.get(id);
        if (s == null) {
            // A new session starts from the resume point if it matches this boot and
            // cartridge.
            Path file = resumeFile(level, key);
            ResumeStore.Resume resume = ResumeStore.read(file, p.bootId(), cart.cartId()).orElse(null);
            // Without a resume point, boot with the stored battery saves.
            List<UUID> carts = console.saveCarts();
            // A resume point already holds the game's state, so battery saves are only loaded for
            // a cold boot.
            byte[] sram = resume != null ? null : bootSram(level.getServer(), carts);
            MinecraftServer mc = level.getServer();
            // An unknown system falls back to two ports.
            int ports = ConsoleKind.forSystem(cart.system())
                    .map(ConsoleKind::ports).orElse(2);
            // The session gets a supplier rather than the host found here, so it looks the host up
            // again each time it needs it.
            s = new NetSession(
                    mc, key,
                    () -> host(mc, id), p.bootId(), cart.cartId(), carts,
                    file, p.fps(), ports, resume, LATEST_CORE.get(id), sram);
            SESSIONS.put(id, s);
            // A fresh session starts with no put-away time recorded.
            PUT_AWAY.remove(id);
        }
        // This also runs for a session created just above; without a reference core every core
        // passes.
        if (!coreMatches(s, id, player, p.core(), console)) return;
        s.join(player, p.core(), System.nanoTime());
    }

    /**
     * The battery save to cold boot with: a single cartridge's own save (or null), or
     * for several cartridges all their saves packed together, empty where one has none.
     */
    @Nullable
    private static byte[] bootSram(MinecraftServer server, List<UUID> carts) {
        SaveStore store = SaveServer.store(server);
        // With one cartridge a missing save means null. With several, empty arrays hold the place
        // of missing saves, so slots stay in the same order as carts.
        if (carts.size() == 1) return store.readSram(carts.get(0)).orElse(null);
        List<byte[]> saves = new ArrayList<>();
        for (UUID cart : carts) saves.add(store.readSram(cart).orElse(new byte[0]));
        return LinkedSaves.pack(saves);
    }

    /** Whether this join is allowed past the core it carries, notifying when it is not. */
    private static boolean coreMatches(NetSession s, Id id,
                                       ServerPlayer player, String core, GameHost console) {
        if (s.refCore == null || s.refCore.equals(core)) return true;
        if (s.members.isEmpty()) {
            // Nobody is playing yet: restart the game for the joiner's core.
            Cartridge.LOGGER.info(
                    "The saved game at {} is from another emulator core version: restarting it",
                    id.key().describe());
            // The joiner's core is recorded before the reboot, so the next session of this game
            // takes it as its reference. The join still fails here, and the player must join
            // again.
            LATEST_CORE.put(id, core);
            console.reboot();
        } else {
            s.sendCoreMismatch(player);
        }
        return false;
    }

    public static void onLeave(SessionLeavePayload p, ServerPlayer player) {
        NetSession s = session(player, p.game(), p.bootId());
        if (s != null) s.leave(player.getUUID(), System.nanoTime());
    }

    public static void onInputs(InputFramesPayload p, ServerPlayer player) {
        NetSession s = session(player, p.game(), p.bootId());
        if (s != null) s.onInputs(player, p.port(), p.start(), p.buttons(), System.nanoTime());
    }

    public static void onChecksum(ChecksumPayload p, ServerPlayer player) {
        NetSession s = session(player, p.game(), p.bootId());
        if (s != null) s.onChecksum(player, p.frame(), p.checksum(), System.nanoTime());
    }

    public static void onStateUpload(StateUploadPayload p, ServerPlayer player) {
        NetSession s = session(player, p.game(), p.bootId());
        if (s != null) s.onStateUpload(player, p, System.nanoTime());
    }

    public static void onPing(SessionPingPayload p, ServerPlayer player) {
        NetSession s = session(player, p.game(), p.bootId());
        if (s != null) s.onPing(player, p.nonce(), p.rttMs(), System.nanoTime());
    }

    /** Battery save uploads in progress, one per player. */
    private static final Map<UUID, SramUpload> SRAM_UPLOADS = new HashMap<>();

    /**
     * Received is a one-element array so the count can change inside an otherwise immutable
     * record.
     */
    private record SramUpload(GameKey game, int bootId, byte[] data, int[] received) {}

    /**
     * A battery save arriving in chunks. A chunk at offset 0 starts a new upload; any
     * chunk that does not continue the current one discards it. Once complete, the save
     * is stored only if the sender is the source of the session (or of one that just
     * ended).
     */
    public static void onSramUpload(SramUploadPayload p, ServerPlayer player) {
        bind(Compat.server(player));
        UUID id = player.getUUID();
        SramUpload upload = SRAM_UPLOADS.get(id);
        // Offset 0 always discards any upload in progress, even one for the same game.
        if (p.offset() == 0) {
            SRAM_UPLOADS.remove(id);
            // Total is bounded before the buffer is allocated; zero, negative or oversized totals
            // start nothing.
            if (p.total() <= 0 || p.total() > SaveStore.MAX_SRAM) return;
            upload = new SramUpload(p.game(), p.bootId(), new byte[p.total()], new int[1]);
            SRAM_UPLOADS.put(id, upload);
        }
        if (upload == null) return;
        int received = upload.received()[0];
        // A chunk must continue exactly where the last one stopped, for the same game, boot and
        // total. With total 8192 and 4096 received, a 4097-byte chunk is refused.
        if (!upload.game().equals(p.game())
                || upload.bootId() != p.bootId()
                || p.offset() != received
                || p.total() != upload.data().length
                || p.data().length > upload.data().length - received) {
            SRAM_UPLOADS.remove(id);
            return;
        }
        System.arraycopy(p.data(), 0, upload.data(), received, p.data().length);
        upload.received()[0] = received + p.data().length;
        if (upload.received()[0] < upload.data().length) return;
        // Removed before storing, so a failed write never leaves a finished upload behind.
        SRAM_UPLOADS.remove(id);

        // Whether the sender may store anything is only checked once the whole blob has arrived.
        List<UUID> carts = sramCarts(player, p.game(), p.bootId());
        if (carts == null) return;

        // One cartridge: the blob is its SRAM. Several: the blob packs one save each.
        byte[] data = upload.data();
        // Unpack gives null for a blob that does not split into exactly carts.size() saves.
        List<byte[]> saves = carts.size() == 1 ? List.of(data) : LinkedSaves.unpack(data, carts.size());
        // A blob that does not unpack is not stored.
        if (saves == null) return;
        for (int i = 0; i < carts.size(); i++) {
            // With several cartridges, an empty slot leaves that cartridge's save alone.
            if (carts.size() > 1 && saves.get(i).length == 0) continue;
            // Each cartridge is written on its own, so one failed write does not stop the rest.
            try {
                SaveServer.store(Compat.server(player)).writeSram(carts.get(i), saves.get(i));
            } catch (IOException e) {
                Cartridge.LOGGER.error("Couldn't store the battery save of cartridge {}", carts.get(i), e);
            }
        }
    }

    /** The cartridges a battery save from this player goes to: those of the live session,
     *  or of one that ended within {@link #ENDED_GRACE}. Null when the player is not the
     *  session's source. */
    @Nullable
    private static List<UUID> sramCarts(ServerPlayer player, GameKey key, int bootId) {
        NetSession s = session(player, key, bootId);
        // A live session takes precedence; a non-source gets null even if a matching ended session
        // exists.
        if (s != null) return player.getUUID().equals(s.sourceId()) ? s.saveCarts : null;
        long now = System.nanoTime();
        // Expired entries are only pruned here, when a lookup needs them.
        ENDED.values().removeIf(e -> now > e.until());
        // For consoles the player's current dimension must be the session's.
        Ended ended = ENDED.get(id(Compat.level(player), key));
        return ended != null && ended.bootId() == bootId
                && player.getUUID().equals(ended.source()) ? ended.carts() : null;
    }

    private static GameKey key(ConsoleBlockEntity console) {
        return GameKey.console(console.getBlockPos());
    }

    // ---- Game lifecycle ----

    /** Advances the console's session, if it has one. */
    public static void tick(ConsoleBlockEntity console) {
        NetSession s = session(console.getLevel(), key(console));
        if (s != null) s.tick(System.nanoTime());
    }

    /**
     * The state of something that hosts a game changed. The session ends if the host is
     * off, rebooted or holds another cartridge; otherwise it picks up the change.
     */
    public static void changed(GameHost console) {
        NetSession s = session(console.serverLevel(), console.gameKey());
        if (s == null) return;
        CartridgeContents cart = console.contents();
        // Any of these means the running game is no longer the session's, so it ends and its
        // resume point is forgotten.
        if (!console.powered() || console.bootId() != s.bootId || cart == null
                || !cart.cartId().equals(s.cartId)) {
            end(s, true);
            return;
        }
        s.updateHeld(System.nanoTime());
        s.updateDevice(System.nanoTime());
    }

    /** Reset pressed: schedules a reset in the session if anyone is synced. Returns
     *  whether the session took it. */
    public static boolean reset(ConsoleBlockEntity console) {
        NetSession s = session(console.getLevel(), key(console));
        // False leaves the reset to the caller when no member is synced.
        if (s == null || s.syncedCount() == 0) return false;
        s.schedule(SessionTimeline.EVENT_RESET, System.nanoTime());
        return true;
    }

    /** Whether the host's session has at least one synced member. */
    public static boolean running(GameHost console) {
        NetSession s = session(console.serverLevel(), console.gameKey());
        return s != null && s.syncedCount() > 0;
    }

    // ---- Memory cards (see MemoryCardContents) ----

    /**
     * Writes the game to the inserted card. Returns 5 without a card, 4 without a
     * session or cartridge, otherwise the session's result.
     */
    public static int saveCard(GameHost console, ServerPlayer player) {
        NetSession s = session(console.serverLevel(), console.gameKey());
        // A missing card is reported before a missing game, even when neither is there.
        if (console.memoryCard().isEmpty()) return ConsoleMenu.RESULT_NO_CARD;
        if (s == null || console.contents() == null) return ConsoleMenu.RESULT_NO_GAME;
        return s.saveCard(player, console.memoryCard(), System.nanoTime());
    }

    /**
     * Loads game state from the inserted card. Only player one (or anyone, when that seat
     * is free) may do it, and the card must belong to the cartridge's ROM.
     */
    public static int loadCard(GameHost console, ServerPlayer player) {
        // Null means the player-one seat is free, so anyone may load.
        UUID playerOne = console.holder(0);
        // Someone else holds player one.
        if (playerOne != null && !playerOne.equals(player.getUUID())) return ConsoleMenu.RESULT_PLAYER_ONE;
        MemoryCardContents card = CartridgeComponents.MEMORY_CARD.get(console.memoryCard());
        if (card == null) {
            // 5: no card inserted; 6: the item carries no card data.
            return console.memoryCard().isEmpty() ? ConsoleMenu.RESULT_NO_CARD
                    : ConsoleMenu.RESULT_EMPTY;
        }
        CartridgeContents cart = console.contents();
        NetSession s = session(console.serverLevel(), console.gameKey());
        if (cart == null || s == null) return ConsoleMenu.RESULT_NO_GAME;
        // The card was made for another ROM.
        if (!card.romSha1().equals(cart.romSha1())) return ConsoleMenu.RESULT_OTHER_GAME;

        // The stored card state is checked against the ROM as well as the card's label.
        Optional<SaveStore.CardState> state = SaveServer.store(Compat.server(player)).readCard(card.cardId());
        if (state.isEmpty()) return ConsoleMenu.RESULT_MISSING;
        // The stored state is matched against the ROM separately from the card item's own label.
        if (!state.get().romSha1().equals(cart.romSha1())) return ConsoleMenu.RESULT_OTHER_GAME;

        int result = s.loadCard(state.get(), System.nanoTime());
        if (result == ConsoleMenu.RESULT_LOADED) {
            Cartridge.LOGGER.info("{} loaded Memory Card {} into \"{}\" at {}",
                    player.getGameProfile().getName(), card.cardId(), cart.title(), console.gameKey().describe());
        }
        return result;
    }

    /** Schedules a disk swap in the session if anyone is synced. */
    public static void swapDisk(ConsoleBlockEntity console) {
        NetSession s = session(console.getLevel(), key(console));
        if (s != null && s.syncedCount() > 0) s.schedule(SessionTimeline.EVENT_DISK_SWAP, System.nanoTime());
    }

    // ---- Save lifecycle ----

    /**
     * The console was unloaded: its session ends without forgetting the game.
     */
    public static void unloaded(ConsoleBlockEntity console) {
        Level level = console.getLevel();
        // Client-side levels never hold sessions.
        if (level == null || level.isClientSide) return;
        NetSession s = session(level, key(console));
        // Forget is false, so the resume point survives and a later join can continue from it.
        if (s != null) end(s, false);
    }

    /** Destroying the console ends the game for real, and its resume point with it. */
    public static void broken(ServerLevel level, BlockPos pos) {
        NetSession s = session(level, GameKey.console(pos));
        if (s != null) end(s, true);
        // The resume point is deleted even when no session was running.
        ResumeStore.delete(resumeFile(level, GameKey.console(pos)));
    }

    /**
     * The game ended for good: its dimension-less session is ended and its resume point
     * deleted.
     */
    public static void endGame(MinecraftServer s, GameKey key) {
        bind(s);
        // A null dimension only matches handheld ids.
        NetSession session = SESSIONS.get(new Id(null, key));
        if (session != null) end(session, true);
        // For a handheld key the level only supplies the world path, so the overworld works
        // wherever the handheld was.
        ResumeStore.delete(resumeFile(s.overworld(), key));
    }

    /** Deletes the game's resume point. */
    public static void forget(ServerLevel level, GameKey key) {
        ResumeStore.delete(resumeFile(level, key));
    }

    /**
     * Ticks every handheld session. A session whose handheld can no longer be found ends
     * once nobody is in it or after {@link #PUT_AWAY_GRACE}.
     */
    public static void tickHandhelds(MinecraftServer s) {
        bind(s);
        long now = System.nanoTime();
        // Iterate over a copy: sessions may end along the way.
        for (Map.Entry<Id, NetSession> e : List.copyOf(SESSIONS.entrySet())) {
            if (!e.getKey().key().isHandheld()) continue;
            NetSession session = e.getValue();
            // The session ticks before the presence check, so it still ticks on the tick it ends.
            session.tick(now);
            if (Handhelds.host(s, e.getKey().key().handheld()) != null) {
                // Present: the next absence starts its grace period over.
                PUT_AWAY.remove(e.getKey());
                continue;
            }
            // Only the first absent tick is recorded; later ticks keep it. Absent since t, the
            // session ends once now − t exceeds 10 s.
            long since = PUT_AWAY.computeIfAbsent(e.getKey(), k -> now);
            // An empty session ends at once, without waiting out the grace period.
            if (session.members.isEmpty() || now - since > PUT_AWAY_GRACE) {
                end(session, false);
            }
        }
    }

    private static void end(NetSession s, boolean forget) {
        Id id = null;
        // Lookup by identity. If s is no longer registered, id stays null and end does nothing, so
        // ending twice is harmless.
        for (Map.Entry<Id, NetSession> e : SESSIONS.entrySet()) {
            if (e.getValue() == s) id = e.getKey();
        }
        if (id == null) return;
        SESSIONS.remove(id);
        PUT_AWAY.remove(id);
        // Remember the ended session briefly so its source can still upload a battery save.
        ENDED.put(id, new Ended(s.bootId, s.saveCarts, s.sourceId(),
                System.nanoTime() + ENDED_GRACE));
        // Closed only after leaving the maps, so nothing done during close finds it as a live
        // session.
        s.close(forget);
    }
}
