/*
 * Handles ROM and BIOS transfers between players and the server's ROM store, using one instance
 * per running server that the static entry points reach through of(). An upload is checked when it
 * starts, collected in order into a byte array sized to its declared length, then checked again by
 * hash and format. It is then stored and either burned into the writer's blank cartridge or filed
 * as a BIOS or a restored game. A download reads the stored file in chunks and sends new chunks
 * only as the client's acknowledgements leave room in a fixed window. The uploads and downloads
 * maps, and each writer's busy flag, are shared by these paths, and sweep() drops idle entries
 * before each new upload or request is handled.
 */
package com.torrivio.cartridge.rom;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ServerSettings;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.GameMedia;
import com.torrivio.cartridge.menu.WriterMenu;
import com.torrivio.cartridge.net.RomAckPayload;
import com.torrivio.cartridge.net.RomDataPayload;
import com.torrivio.cartridge.net.RomListPayload;
import com.torrivio.cartridge.net.RomRequestPayload;
import com.torrivio.cartridge.net.RomUploadChunkPayload;
import com.torrivio.cartridge.net.RomUploadStartPayload;
import com.torrivio.cartridge.net.RomUploadStatusPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.util.Compat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of ROM and BIOS transfers.
 *
 * <p>Receives uploads from the writer menu, checks them, files them in the
 * {@link RomStore}, tells every client about new or missing ROMs, and burns the
 * game into the blank cartridge in the writer. The same path handles BIOS files
 * and restoring the file of a game already burned into a cartridge. Clients
 * also request stored files here and get them back in acknowledged chunks.
 */
public final class RomServer {

    /**
     * At most four uploads may be held at once across all players; uploadStart checks this only
     * after it has dropped the caller's own earlier upload.
     */
    private static final int MAX_UPLOADS = 4;
    /**
     * Sixty seconds expressed in nanoseconds; sweep() drops any upload or download that has been
     * idle for longer than this.
     */
    private static final long STALE_NANOS = 60_000_000_000L;
    /** How many bytes a download may run ahead of the last acknowledged chunk. */
    private static final int DOWNLOAD_WINDOW = 1024 * 1024;

    /**
     * The single live instance, bound to one MinecraftServer; of() replaces it when a different
     * server asks, and the background store check compares against it to see whether its result is
     * still wanted.
     */
    @Nullable
    private static RomServer current;
    private final MinecraftServer server;
    /**
     * The store is rooted in a "cartridge_mod" folder inside the world folder, so each world keeps
     * its own ROMs.
     */
    private final RomStore store;
    /** Uploads waiting to finish, one per player. */
    private final Map<UUID, Upload> uploads = new HashMap<>();
    /** Downloads in progress, per player and file hash. */
    private final Map<UUID, Map<String, Download>> downloads = new HashMap<>();

    /**
     * Creating the RomStore may throw IOException, which of() passes on to every static entry
     * point.
     */
    private RomServer(MinecraftServer server) throws IOException {
        this.server = server;
        this.store = new RomStore(server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod"));
    }

    /** Drops the server currently in use. */
    public static void reset() {
        // The next call to of() then builds a fresh instance whose upload and download maps start
        // out empty.
        current = null;
    }

    /**
     * Checks the ROM store when the server starts up.
     *
     * <p>The check runs in the background. When it is over, files that don't
     * match their hash are reported, the store's index is rescanned, and if any
     * file was damaged the full list goes out again to every player online.
     */
    public static void onServerStarted(MinecraftServer server) {
        RomServer rs;
        try {
            rs = of(server);
        } catch (IOException e) {
            Cartridge.LOGGER.error("ROM store unavailable", e);
            return;
        }
        // supplyAsync with no executor runs the verify call on the common fork-join pool, off the
        // server thread; if it fails, the result becomes an empty list, so the later step still
        // rescans.
        CompletableFuture.supplyAsync(() -> {
            try {
                return rs.store.verify();
            } catch (IOException e) {
                Cartridge.LOGGER.error("Couldn't check the ROM store", e);
                return List.<String>of();
            }
        }).thenAccept(damaged -> server.execute(() -> {
            // The result is applied through server.execute on the server thread, and it is ignored
            // if of() or reset() has replaced the instance in the meantime.
            if (current != rs) {
                // The server stopped (or started another world) while it was checking.
                return;
            }
            for (String name : damaged) {
                Cartridge.LOGGER.warn(
                        "Stored file {} doesn't match its hash: moved to damaged/, so it counts as missing",
                        name);
            }
            try {
                // The rescan runs on every start, even when nothing was damaged.
                rs.store.rescan();
                if (!damaged.isEmpty()) {
                    // The first argument true marks a complete list, as opposed to the
                    // added/removed change lists that broadcast() sends.
                    RomListPayload list =
                            new RomListPayload(true, rs.store.romHashes(), List.of());
                    server.getPlayerList().getPlayers()
                            .forEach(p -> Services.NETWORK.sendToPlayer(p, list));
                }
            } catch (IOException e) {
                Cartridge.LOGGER.error("ROM store unavailable", e);
            }
        }));
    }

    /** Tells a new player what is on the server. */
    public static void onPlayerJoin(ServerPlayer player) {
        try {
            // A joining player gets the complete list of stored ROM hashes; of() may create the
            // instance here if none exists for this server yet.
            Services.NETWORK.sendToPlayer(player,
                    new RomListPayload(true, of(Compat.server(player)).store.romHashes(), List.of()));
        } catch (IOException e) {
            Cartridge.LOGGER.error("ROM store unavailable", e);
        }
    }

    /**
     * Makes sure a ROM the store knows about is still there; if it isn't, the
     * store is rescanned and every player is told it's missing.
     */
    public static void checkStored(MinecraftServer server, String sha1) {
        try {
            RomServer rs = of(server);
            // This acts only when the store still returns a file for the hash but hasRom reports
            // it absent; in every other case nothing is rescanned or sent.
            if (rs.store.romFile(sha1).isPresent() && !rs.store.hasRom(sha1)) {
                rs.store.rescan();
                rs.broadcast(List.of(), List.of(sha1));
            }
        } catch (IOException e) {
            Cartridge.LOGGER.error("ROM store unavailable", e);
        }
    }

    private void broadcast(List<String> added, List<String> removed) {
        // false marks an incremental change that carries only the hashes added and removed.
        RomListPayload change = new RomListPayload(false, added, removed);
        server.getPlayerList().getPlayers()
                .forEach(p -> Services.NETWORK.sendToPlayer(p, change));
    }

    private static RomServer of(MinecraftServer server) throws IOException {
        // Asking with a different server replaces the instance, so that server's pending uploads
        // and downloads are no longer tracked.
        if (current == null || current.server != server) {
            current = new RomServer(server);
        }
        return current;
    }

    /** An upload coming from a player, waiting here in memory. */
    private static final class Upload {
        /**
         * One of the RomUploadStartPayload kinds: KIND_ROM, KIND_BIOS or KIND_RESTORE.
         */
        final int kind;
        final String system;
        final String fileName;
        final String title;
        final String sha1;
        /**
         * Sized to the declared length, which uploadStart has already limited to maxRomSizeBytes;
         * chunks fill it strictly from the front.
         */
        final byte[] data;
        @Nullable final CartridgeWriterBlockEntity writer;
        final WriterMenu menu;
        /**
         * Both the count of bytes received so far and the offset that the next chunk must carry.
         */
        int received;
        /**
         * Set when the upload is created and refreshed by each accepted chunk; sweep() compares it
         * with STALE_NANOS.
         */
        long lastActivity = System.nanoTime();

        Upload(RomUploadStartPayload start, String system, WriterMenu menu) {
            this.kind = start.kind();
            this.system = system;
            this.fileName = start.fileName();
            this.title = start.title();
            this.sha1 = start.sha1();
            this.data = new byte[start.size()];
            this.menu = menu;
            // Only a game upload (kind 0) burns into the writer's blank.
            this.writer = start.kind() == RomUploadStartPayload.KIND_ROM ? menu.writer() : null;
        }
    }

    /** A download in progress. */
    private static final class Download {
        final String sha1;
        final int kind;
        final Path file;
        /**
         * The file size read once at request time; pump() never reads past it.
         */
        final int size;
        /**
         * Bytes already pushed to the client; acked never rises above this value.
         */
        int sent;
        int acked;
        long lastActivity = System.nanoTime();

        Download(String sha1, int kind, Path file, int size) {
            this.sha1 = sha1;
            this.kind = kind;
            this.file = file;
            this.size = size;
        }
    }

    // region uploads

    public static void onUploadStart(RomUploadStartPayload start, ServerPlayer player) {
        try {
            // An IOException here may come from creating the store or from the store queries
            // inside uploadStart; either way the player gets the error message.
            of(Compat.server(player)).uploadStart(start, player);
        } catch (IOException e) {
            Cartridge.LOGGER.error("ROM store unavailable", e);
            reject(player, Component.translatable("cartridge_mod.writer.error.store", e.getMessage()));
        }
    }

    public static void onUploadChunk(RomUploadChunkPayload chunk, ServerPlayer player) {
        // Chunks and cancels never create an instance; they are ignored unless the current one
        // belongs to this player's server.
        if (current != null && current.server == Compat.server(player)) {
            current.uploadChunk(chunk, player);
        }
    }

    public static void cancelUpload(ServerPlayer player) {
        if (current != null && current.server == Compat.server(player)) {
            current.dropUpload(player.getUUID());
        }
    }

    private void uploadStart(RomUploadStartPayload start, ServerPlayer player) throws IOException {
        // Dropping first also releases the writer's busy flag if this player's old upload held it.
        dropUpload(player.getUUID()); // one upload at a time
        // Idle uploads are swept before the MAX_UPLOADS check below, so dead entries don't block
        // new ones.
        sweep();
        ServerSettings config = CartridgeConfig.server();
        // The pattern binds menu, which every branch below and the Upload itself use.
        if (!(player.containerMenu instanceof WriterMenu menu) || !menu.stillValid(player)) {
            reject(player, Component.translatable("cartridge_mod.writer.error.closed"));
            return;
        }
        if (!Compat.hasPermissionLevel(player, config.uploadPermissionLevel)) {
            reject(player, Component.translatable("cartridge_mod.writer.error.permission"));
            return;
        }
        // A size of zero or less is refused here with the same too_big message that an oversized
        // file gets.
        if (start.size() <= 0 || start.size() > config.maxRomSizeBytes()) {
            reject(player, Component.translatable("cartridge_mod.writer.error.too_big",
                    megabytes(config.maxRomSizeBytes())));
            return;
        }

        if (start.kind() == RomUploadStartPayload.KIND_BIOS) {
            Optional<RomFormats.Bios> bios = RomFormats.biosBySha1(start.sha1());
            // A BIOS is accepted only when its hash names a known BIOS and the declared size
            // matches that BIOS exactly.
            if (bios.isEmpty() || bios.get().size() != start.size()) {
                reject(player, Component.translatable("cartridge_mod.writer.error.wrong_bios"));
                return;
            }
            if (store.hasBios(bios.get())) {
                // Already installed.
                status(player, RomUploadStatusPayload.BIOS_DONE,
                        Component.translatable("cartridge_mod.writer.bios_done"));
                return;
            }
        } else if (start.kind() == RomUploadStartPayload.KIND_RESTORE) {
            // Restores the file of the same game that is in the cartridge; it
            // doesn't write anything to the cartridge.
            CartridgeContents cart = restoring(menu);
            if (cart == null || !cart.romSha1().equals(start.sha1())) {
                reject(player, Component.translatable("cartridge_mod.writer.error.not_same_game"));
                return;
            }
            // The file is already stored, so no bytes are sent; the broadcast still lets clients
            // mark the game as available.
            if (store.hasRom(start.sha1())) {
                status(player, RomUploadStatusPayload.DONE,
                        Component.translatable("cartridge_mod.writer.restored", cart.title()));
                broadcast(List.of(start.sha1()), List.of());
                return;
            }
            // The 1024L factors make the product a long, so a quota of 4096 MB comes to
            // 4,294,967,296 bytes without int overflow.
            long quota = config.romStorageQuotaMegabytes * 1024L * 1024L;
            if (store.usedBytes() + start.size() > quota) {
                reject(player, Component.translatable("cartridge_mod.writer.error.full"));
                return;
            }
        } else {
            CartridgeWriterBlockEntity writer = menu.writer();
            if (writer == null || !writer.hasBlank()) {
                reject(player, Component.translatable("cartridge_mod.writer.error.no_blank"));
                return;
            }
            // For a ROM that is already stored, the system is detected from the stored header;
            // otherwise the client's claim or the file name decides.
            String system = store.hasRom(start.sha1())
                    ? RomFormats.detect(store.romHeader(start.sha1())).orElse(knownSystem(start))
                    : knownSystem(start);
            if (needsBios(system)) {
                status(player, RomUploadStatusPayload.NEED_BIOS,
                        Component.translatable("cartridge_mod.writer.need_bios"));
                return;
            }
            // No transfer happens here and no busy flag is set; the burn runs at once.
            if (store.hasRom(start.sha1())) {
                // Already stored: burn with what is already there.
                burn(player, writer, system, start.sha1(), start.title(), start.fileName());
                return;
            }
            long quota = config.romStorageQuotaMegabytes * 1024L * 1024L;
            if (store.usedBytes() + start.size() > quota) {
                reject(player, Component.translatable("cartridge_mod.writer.error.full"));
                return;
            }
        }

        // The cap is checked last, so the requests refused or finished above never count against
        // it.
        if (uploads.size() >= MAX_UPLOADS) {
            reject(player, Component.translatable("cartridge_mod.writer.error.busy"));
            return;
        }
        // The system is only a provisional guess at this point; finish() replaces it with whatever
        // format detection finds in the data.
        Upload upload = new Upload(start, knownSystem(start), menu);
        uploads.put(player.getUUID(), upload);
        if (upload.writer != null) {
            // dropUpload clears the flag only once no other upload still targets the same writer.
            upload.writer.setBusy(true); // held busy until the upload is dropped
        }
        // A progress of 0 tells the client to start sending from offset 0.
        Services.NETWORK.sendToPlayer(player, RomUploadStatusPayload.send(0));
    }

    private void uploadChunk(RomUploadChunkPayload chunk, ServerPlayer player) {
        Upload upload = uploads.get(player.getUUID());
        if (upload == null) {
            return; // already rejected or expired
        }
        // A chunk must be non-empty, start exactly at received and fit in the space left; with
        // 1000 bytes declared and 600 received, a 500-byte chunk fails because 500 > 400.
        if (chunk.offset() != upload.received || chunk.data().length == 0
                || chunk.data().length > upload.data.length - upload.received) {
            // The upload is dropped before the rejection so the writer is freed and the client can
            // start again.
            dropUpload(player.getUUID());
            reject(player, Component.translatable("cartridge_mod.writer.error.transfer"));
            return;
        }
        System.arraycopy(chunk.data(), 0, upload.data, upload.received, chunk.data().length);
        upload.received += chunk.data().length;
        upload.lastActivity = System.nanoTime();
        // Each partial chunk is answered with the running byte count, which serves as the client's
        // go-ahead for the next chunk.
        if (upload.received < upload.data.length) {
            Services.NETWORK.sendToPlayer(player, RomUploadStatusPayload.send(upload.received));
            return;
        }
        // The entry is removed before finish(), so the MAX_UPLOADS slot and the busy flag are
        // freed whether finish succeeds, rejects or throws.
        dropUpload(player.getUUID());
        try {
            finish(upload, player);
        } catch (IOException e) {
            Cartridge.LOGGER.error("Couldn't store an upload from {}", player.getGameProfile().getName(), e);
            reject(player, Component.translatable("cartridge_mod.writer.error.store", e.getMessage()));
        }
    }

    private void finish(Upload upload, ServerPlayer player) throws IOException {
        // The hash is computed over the complete buffer and must equal the hash the client
        // declared at the start.
        if (!RomCache.sha1(upload.data).equals(upload.sha1)) {
            reject(player, Component.translatable("cartridge_mod.writer.error.transfer"));
            return;
        }

        if (upload.kind == RomUploadStartPayload.KIND_BIOS) {
            // uploadStart already found a BIOS for this same hash, so orElseThrow can't fail here.
            RomFormats.Bios bios = RomFormats.biosBySha1(upload.sha1).orElseThrow();
            store.putBios(bios, upload.data);
            Cartridge.LOGGER.info("{} installed the {} BIOS", player.getGameProfile().getName(), bios.system());
            status(player, RomUploadStatusPayload.BIOS_DONE, Component.translatable("cartridge_mod.writer.bios_done"));
            return;
        }

        if (upload.kind == RomUploadStartPayload.KIND_RESTORE) {
            // The restore is checked again against the cartridge, provided the player still has
            // the very same menu open; otherwise cart is null.
            CartridgeContents cart = player.containerMenu == upload.menu ? restoring(upload.menu) : null;
            if (cart == null || !cart.romSha1().equals(upload.sha1)) {
                // Pulled out or swapped while the file was travelling.
                reject(player, Component.translatable("cartridge_mod.writer.error.not_same_game"));
                return;
            }
            store.putRom(upload.sha1, upload.data);
            broadcast(List.of(upload.sha1), List.of());
            Cartridge.LOGGER.info("{} restored the game file of \"{}\" ({})",
                    player.getGameProfile().getName(), cart.title(), upload.sha1);
            status(player, RomUploadStatusPayload.DONE,
                    Component.translatable("cartridge_mod.writer.restored", cart.title()));
            return;
        }

        // Recognised data fixes the system. Unrecognised data passes only if the console's own
        // game check accepts it, or, when no such check exists, if header validation is turned
        // off.
        Optional<String> validated = RomFormats.detect(upload.data);
        Predicate<byte[]> loadCheck = ConsoleKind.forSystem(upload.system)
                .map(ConsoleKind::gameCheck).orElse(null);
        if (validated.isEmpty() && loadCheck != null) {
            if (!loadCheck.test(upload.data)) {
                reject(player, Component.translatable("cartridge_mod.writer.error.format"));
                return;
            }
        } else if (validated.isEmpty() && CartridgeConfig.server().validateRomHeaders) {
            reject(player, Component.translatable("cartridge_mod.writer.error.format"));
            return;
        }
        String system = validated.orElse(upload.system);
        // The BIOS check runs again because detection may have picked a different system than the
        // one checked at start.
        if (needsBios(system)) {
            status(player, RomUploadStatusPayload.NEED_BIOS, Component.translatable("cartridge_mod.writer.need_bios"));
            return;
        }

        CartridgeWriterBlockEntity writer = upload.writer;
        // The player must still have the same menu open, and the writer must still exist and still
        // hold a blank.
        if (player.containerMenu != upload.menu || writer == null
                || writer.isRemoved() || !writer.hasBlank()) {
            reject(player, Component.translatable("cartridge_mod.writer.error.no_blank"));
            return;
        }
        // The ROM is stored and announced before burn(), so it stays in the store even if burning
        // is then refused.
        store.putRom(upload.sha1, upload.data);
        broadcast(List.of(upload.sha1), List.of());
        burn(player, writer, system, upload.sha1, upload.title, upload.fileName);
    }

    private void burn(ServerPlayer player, CartridgeWriterBlockEntity writer, String system,
                      String sha1, String title, String fileName) {
        String name = cleanTitle(title, fileName);
        GameMedia media = writer.blankMedia().orElse(null);
        // With no media reported for the blank, the system isn't checked against it.
        if (media != null && !media.takes(system)) {
            reject(player, Component.translatable("cartridge_mod.writer.error.wrong_media", media.displayName()));
            return;
        }
        // Each burned cartridge gets a fresh random UUID, even when the same game is burned again.
        if (!writer.burn(new CartridgeContents(system, sha1, name, UUID.randomUUID()))) {
            reject(player, Component.translatable("cartridge_mod.writer.error.no_blank"));
            return;
        }
        Cartridge.LOGGER.info("{} burned \"{}\" ({}, {})",
                player.getGameProfile().getName(), name, system, sha1);
        player.level().playSound(null, writer.getBlockPos(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
        status(player, RomUploadStatusPayload.DONE,
                Component.translatable("cartridge_mod.writer.burned", name));
    }

    /** The game in the loaded cartridge, if the station still holds a burned one. */
    @Nullable
    private static CartridgeContents restoring(WriterMenu menu) {
        CartridgeWriterBlockEntity writer = menu.writer();
        if (writer == null || writer.isRemoved()) {
            return null;
        }
        // Slot 0 is the slot whose burned cartridge is read.
        ItemStack inserted = writer.getItem(0);
        return CartridgeWriterBlockEntity.isBurned(inserted)
                ? CartridgeComponents.CARTRIDGE.get(inserted)
                : null;
    }

    /**
     * The game's title, filtered and stripped, cut to 50 characters; falls back
     * to a title from the file name, then to "Untitled".
     */
    static String cleanTitle(String title, String fileName) {
        // The title is filtered and stripped first; only if nothing remains is a title built from
        // the cleaned file name.
        String name = StringUtil.filterText(title).strip();
        if (name.isEmpty()) {
            name = RomFormats.titleFromFileName(StringUtil.filterText(fileName).strip());
        }
        if (name.length() > RomUploadStartPayload.MAX_TITLE) {
            // The text is stripped again after cutting, so a cut that lands just after a space
            // leaves a title one character shorter than the limit.
            name = name.substring(0, RomUploadStartPayload.MAX_TITLE).strip();
        }
        return name.isEmpty() ? "Untitled" : name;
    }

    private static String knownSystem(RomUploadStartPayload start) {
        String system = start.system();
        // The client's claimed system is kept only if some GameMedia takes it; otherwise the
        // system is guessed from the file name.
        return GameMedia.values().stream().anyMatch(m -> m.takes(system))
                ? system
                : RomFormats.fromFileName(start.fileName());
    }

    private boolean needsBios(String system) {
        // This is true only when the system has a BIOS and that BIOS isn't installed; a system
        // with no BIOS never needs one.
        return RomFormats.bios(system).filter(b -> !store.hasBios(b)).isPresent();
    }

    private void dropUpload(UUID player) {
        // Dropping a player with no upload does nothing.
        Upload upload = uploads.remove(player);
        if (upload != null && upload.writer != null
                && uploads.values().stream().noneMatch(u -> u.writer == upload.writer)) {
            upload.writer.setBusy(false);
        }
    }

    /** Drops uploads and downloads that went stale or whose player is gone. */
    private void sweep() {
        long now = System.nanoTime();
        // The keys are copied to an array because dropUpload removes entries from the map during
        // the loop.
        for (UUID id : uploads.keySet().toArray(UUID[]::new)) {
            Upload upload = uploads.get(id);
            if (server.getPlayerList().getPlayer(id) == null
                    || now - upload.lastActivity > STALE_NANOS) {
                dropUpload(id);
            }
        }
        for (var it = downloads.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            // Idle downloads are removed one by one; a player's entry goes entirely once it is
            // empty or the player is offline.
            entry.getValue().values().removeIf(d -> now - d.lastActivity > STALE_NANOS);
            if (entry.getValue().isEmpty() || server.getPlayerList().getPlayer(entry.getKey()) == null) {
                it.remove();
            }
        }
    }

    // endregion
    // region downloads

    public static void onRequest(RomRequestPayload request, ServerPlayer player) {
        try {
            of(Compat.server(player)).request(request, player);
        } catch (IOException e) {
            Cartridge.LOGGER.error("ROM store unavailable", e);
            // An empty refusal so the player's client doesn't get stuck waiting.
            Services.NETWORK.sendToPlayer(player,
                    new RomDataPayload(request.kind(), request.sha1(), -1, 0, new byte[0]));
        }
    }

    public static void onAck(RomAckPayload ack, ServerPlayer player) {
        if (current != null && current.server == Compat.server(player)) {
            current.ack(ack, player);
        }
    }

    private void request(RomRequestPayload request, ServerPlayer player) throws IOException {
        sweep();
        Path file = null;
        if (request.kind() == 0) { // game ROM
            file = store.romFile(request.sha1()).orElse(null);
        } else {
            Optional<RomFormats.Bios> bios = RomFormats.biosBySha1(request.sha1());
            if (bios.isPresent() && store.hasBios(bios.get())) {
                file = store.biosFile(bios.get());
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            // Only a game ROM that was indexed but whose file is gone triggers a rescan and the
            // missing broadcast; BIOS misses just get the refusal.
            if (request.kind() == 0 && file != null) {
                // Indexed but gone from the folder: tell every player it's missing.
                store.rescan();
                broadcast(List.of(), List.of(request.sha1()));
            }
            // An empty packet with size -1 is the "don't have it" reply.
            Services.NETWORK.sendToPlayer(player,
                    new RomDataPayload(request.kind(), request.sha1(), -1, 0, new byte[0]));
            return;
        }
        Download download = new Download(request.sha1(), request.kind(), file, (int) Files.size(file));
        // A second request for the same hash replaces the old download, which then restarts from
        // offset 0.
        downloads.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(request.sha1(), download);
        // The first pump sends chunks until the window is full; after that, only acknowledgements
        // trigger more.
        pump(download, player);
    }

    private void ack(RomAckPayload ack, ServerPlayer player) {
        Map<String, Download> mine = downloads.get(player.getUUID());
        Download download = mine == null ? null : mine.get(ack.sha1());
        if (download == null) {
            return;
        }
        // The ack is clamped so it never exceeds what was sent and never moves backward; with
        // 1,048,576 sent, an ack of 2,000,000 gives 1,048,576, and a later ack of 500,000 leaves
        // it there.
        download.acked = Math.max(download.acked, Math.min(ack.received(), download.sent));
        download.lastActivity = System.nanoTime();
        // Once everything is acknowledged, the download is forgotten; sweep() later removes the
        // player's empty map.
        if (download.acked >= download.size) {
            mine.remove(ack.sha1());
            return;
        }
        try {
            // Each ack may open room in the window, so pump sends as many chunks as now fit.
            pump(download, player);
        } catch (IOException e) {
            Cartridge.LOGGER.warn("Couldn't read {} for a download", download.file, e);
            // When reading fails, the download is dropped and the client gets the same size -1
            // refusal used for missing files.
            mine.remove(ack.sha1());
            Services.NETWORK.sendToPlayer(player,
                    new RomDataPayload(download.kind, download.sha1, -1, 0, new byte[0]));
        }
    }

    /** Sends chunks up to the top of the window ahead of what was acknowledged. */
    private static void pump(Download d, ServerPlayer player) throws IOException {
        // An empty file is answered with a single packet of size 0 and isn't tracked further by
        // pump.
        if (d.size == 0) {
            Services.NETWORK.sendToPlayer(player, new RomDataPayload(d.kind, d.sha1, 0, 0, new byte[0]));
            return;
        }
        // Nothing is sent once the whole file is out or a full window is still unacknowledged.
        if (d.sent >= d.size || d.sent - d.acked >= DOWNLOAD_WINDOW) {
            return;
        }
        try (FileChannel channel = FileChannel.open(d.file, StandardOpenOption.READ)) {
            // With a 1 MiB window and 128 KiB chunks, up to eight chunks go out before an ack is
            // needed; a 300 KiB file goes as 128, 128 and 44 KiB.
            while (d.sent < d.size && d.sent - d.acked < DOWNLOAD_WINDOW) {
                // Chunks of at most 128 KiB.
                ByteBuffer piece = ByteBuffer.allocate(Math.min(RomDataPayload.MAX_CHUNK, d.size - d.sent));
                while (piece.hasRemaining()) {
                    // The positional read doesn't move the channel's position, and the loop
                    // repeats until the buffer is full; a return of -1 means the file ended before
                    // the recorded size.
                    if (channel.read(piece, d.sent + piece.position()) < 0) {
                        throw new IOException("file shrank");
                    }
                }
                Services.NETWORK.sendToPlayer(player,
                        new RomDataPayload(d.kind, d.sha1, d.size, d.sent, piece.array()));
                d.sent += piece.capacity();
            }
        }
    }

    // endregion

    private static void status(ServerPlayer player, int state, Component message) {
        // Status messages carry a progress of 0; only RomUploadStatusPayload.send reports a byte
        // count.
        Services.NETWORK.sendToPlayer(player, new RomUploadStatusPayload(state, 0, message));
    }

    /** Sends a failure message back to the player. */
    private static void reject(ServerPlayer player, Component message) {
        status(player, RomUploadStatusPayload.REJECTED, message);
    }

    private static String megabytes(int bytes) {
        // Whole megabytes, rounded down but never below 1: 524,288 bytes shows as 1, and 3,500,000
        // shows as 3.
        return String.valueOf(Math.max(1, bytes / (1024 * 1024)));
    }
}
