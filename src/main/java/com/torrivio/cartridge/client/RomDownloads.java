/*
 * Fetches ROM or BIOS bytes from the server on demand and stores them locally. Callers of await
 * register in a shared map keyed by SHA-1, and the call that creates an entry sends the request.
 * Every caller then polls the shared Download until it is done or failed. Chunks arrive through
 * onData, which appends them strictly in order and acknowledges each one. On the last byte, finish
 * verifies and stores the data on another thread, while clear fails every entry so that waiting
 * callers stop.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.net.RomAckPayload;
import com.torrivio.cartridge.net.RomDataPayload;
import com.torrivio.cartridge.net.RomRequestPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.RomFormats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

/**
 * On-demand fetches of server-held ROM bytes, keyed by SHA-1 so every request for the same file
 * shares one transfer.
 */
final class RomDownloads {
    /** Thrown when the server cannot supply a requested file. */
    static final class MissingException extends IOException {
        MissingException(String message) {
            super(message);
        }
    }

    /** One in-flight-or-completed transfer. {@code data} is fully assembled only when {@code done}. */
    private static final class Download {
        /**
         * Stays -1 until the first chunk sets it, and progress treats any value of zero or below
         * as unknown.
         */
        volatile int total = -1;
        volatile int received;
        volatile boolean done;
        volatile boolean failed;
        volatile byte[] data;
        /**
         * Not volatile, because it is changed only inside the map's compute functions, which run
         * one at a time per key.
         */
        int waiters;
    }

    private static final Map<String, Download> DOWNLOADS = new ConcurrentHashMap<>();

    private RomDownloads() {}

    static Path biosPath(Path gameDir, RomFormats.Bios bios) {
        return gameDir.resolve("cartridge_mod").resolve("system").resolve(bios.fileName());
    }

    static boolean hasBios(Path gameDir, RomFormats.Bios bios) {
        Path file = biosPath(gameDir, bios);
        try {
            // Any read error yields false, so a damaged or unreadable file counts as absent.
            return Files.isRegularFile(file)
                    && Files.size(file) == bios.size()
                    && RomCache.sha1(Files.readAllBytes(file)).equals(bios.sha1());
        } catch (IOException e) {
            return false;
        }
    }

    static void installBios(Path gameDir, RomFormats.Bios bios, byte[] data) throws IOException {
        Path file = biosPath(gameDir, bios);
        Files.createDirectories(file.getParent());
        // The temp file is created in the target directory so that the atomic move stays on one
        // file system, and the finally removes it if the write or move fails.
        Path temp = Files.createTempFile(file.getParent(), bios.fileName(), ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Blocks until the file has been downloaded and stored, returning its bytes. Files matching a
     * known BIOS are installed as BIOS files instead of going to the ROM cache. {@code cancelled}
     * aborts the wait.
     */
    static byte[] await(int kind, String sha1, BooleanSupplier cancelled) throws IOException, InterruptedException {
        boolean[] created = {false};
        // A live or completed entry is shared, but a failed one is replaced, so a later call
        // retries with a new transfer and sends a new request.
        Download download = DOWNLOADS.compute(sha1, (key, old) -> {
            Download d = (old == null || old.failed) ? new Download() : old;
            created[0] = d != old;
            d.waiters++;
            return d;
        });
        if (created[0]) {
            // The request is posted to the client's main thread rather than sent from the waiting
            // thread.
            Minecraft.getInstance().execute(() ->
                    Services.NETWORK.sendToServer(new RomRequestPayload(kind, sha1)));
        }
        try {
            while (!download.done && !download.failed) {
                if (cancelled.getAsBoolean()) {
                    throw new InterruptedException();
                }
                // Polls every 20 ms and checks cancellation on each pass.
                LockSupport.parkNanos(20_000_000L);
            }
            if (download.failed) {
                throw new MissingException(sha1);
            }
            return download.data;
        } finally {
            // Releases this caller's hold, and the last waiter removes the entry, but only if it
            // is still this Download and not a replacement.
            DOWNLOADS.computeIfPresent(sha1, (key, d) -> (d == download && --d.waiters == 0) ? null : d);
        }
    }

    /** Fraction received of an in-flight transfer, or -1 when unknown. */
    static float progress(String sha1) {
        Download download = DOWNLOADS.get(sha1);
        if (download == null || download.total <= 0) {
            return -1f;
        }
        // For example, 300 of 1200 bytes gives 0.25.
        return Math.min(1f, (float) download.received / download.total);
    }

    /** Entry point for one {@link RomDataPayload} chunk. */
    static void onData(RomDataPayload payload) {
        Download download = DOWNLOADS.get(payload.sha1());
        if (download == null || download.done || download.failed) {
            return; // nobody waiting any more
        }
        // A negative total means the server cannot supply the file, so await throws
        // MissingException.
        if (payload.total() < 0) {
            download.failed = true;
            return;
        }
        // The first chunk fixes the announced total, which every later chunk must repeat.
        if (download.data == null) {
            download.data = new byte[0];
            download.total = payload.total();
        }
        byte[] data = download.data;
        int total = download.total;
        // A chunk must start exactly at the number of bytes received so far and must not run past
        // the total.
        if (payload.offset() != download.received
                || payload.total() != total
                || payload.data().length > total - payload.offset()) {
            // Out-of-order or inconsistent stream: fail rather than assemble garbage.
            download.failed = true;
            return;
        }
        int end = payload.offset() + payload.data().length;
        if (end > data.length) {
            // Grow with the data actually received, never beyond the announced total.
            data = Arrays.copyOf(data, (int) Math.min(total, Math.max(end, 2L * data.length)));
            download.data = data;
        }
        System.arraycopy(payload.data(), 0, data, payload.offset(), payload.data().length);
        download.received += payload.data().length;
        // Acknowledges the running byte count, not the chunk size.
        Services.NETWORK.sendToServer(new RomAckPayload(payload.sha1(), download.received));
        if (download.received == total) {
            Path gameDir = Services.PLATFORM.gameDir();
            // Hashing and disk writes run off the calling thread.
            CompletableFuture.runAsync(() -> finish(gameDir, payload.sha1(), download));
        }
    }

    private static void finish(Path gameDir, String sha1, Download download) {
        try {
            // done is set only after the bytes match the requested SHA-1 and are stored, and any
            // IOException marks the download failed instead.
            if (!RomCache.sha1(download.data).equals(sha1)) {
                throw new IOException("checksum mismatch");
            }
            Optional<RomFormats.Bios> bios = RomFormats.biosBySha1(sha1);
            if (bios.isPresent()) {
                installBios(gameDir, bios.get(), download.data);
            } else {
                RomCache.put(gameDir, download.data);
            }
            download.done = true;
        } catch (IOException e) {
            Cartridge.LOGGER.warn("Download of {} failed", sha1, e);
            download.failed = true;
        }
    }

    static void clear() {
        // Entries are marked failed before removal so that callers still holding them leave their
        // wait loop with MissingException.
        DOWNLOADS.values().forEach(d -> d.failed = true);
        DOWNLOADS.clear();
    }
}
