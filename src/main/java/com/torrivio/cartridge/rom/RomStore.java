package com.torrivio.cartridge.rom;

import com.torrivio.cartridge.emu.RomCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Content-addressed store of imported ROMs and BIOS files.
 *
 * <p>ROM files are named by their SHA-1, so two carts for the same game
 * point at one file. Hashes are validated before they become paths and
 * writes are atomic.
 */
public final class RomStore {
    /**
     * Lowercase hex only, exactly 40 characters. An uppercase hash, a .tmp file or the damaged
     * directory never matches, so none of them counts as a stored ROM.
     */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    private final Path roms;
    private final Path bios;

    /** Total size of the files in the ROMs directory that are named by a SHA-1. */
    private long used;

    public RomStore(Path root) throws IOException {
        this.roms = root.resolve("roms");
        this.bios = root.resolve("bios");
        this.used = scan();
    }

    /**
     * A missing directory means nothing is stored yet and counts as zero bytes. An I/O error on
     * any file propagates, so construction fails rather than starting from a partial count.
     */
    private long scan() throws IOException {
        if (!Files.isDirectory(roms)) return 0;
        try (Stream<Path> files = Files.list(roms)) {
            long total = 0;
            for (Path file : (Iterable<Path>) files::iterator) {
                if (SHA1.matcher(file.getFileName().toString()).matches()) {
                    total += Files.size(file);
                }
            }
            return total;
        }
    }

    public long usedBytes() {
        return used;
    }

    // --- ROMs --------------------------------------------------------------

    public boolean hasRom(String sha1) {
        // An invalid hash gives false, not an exception.
        return romFile(sha1).filter(Files::isRegularFile).isPresent();
    }

    /** Path for {@code sha1}, or empty if it is not a valid hash. */
    public Optional<Path> romFile(String sha1) {
        return SHA1.matcher(sha1).matches()
                ? Optional.of(roms.resolve(sha1))
                : Optional.empty();
    }

    /** The first 64 bytes of a stored ROM, for format detection. */
    public byte[] romHeader(String sha1) {
        Optional<Path> file = romFile(sha1);
        // A malformed hash and an unreadable file both give an empty array. A ROM shorter than 64
        // bytes gives all of its bytes.
        if (file.isEmpty()) return new byte[0];
        try (var in = Files.newInputStream(file.get())) {
            return in.readNBytes(64);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Every stored ROM, by what its file names say. */
    public List<String> romHashes() throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(roms)) return out;
        try (Stream<Path> files = Files.list(roms)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (SHA1.matcher(name).matches() && Files.isRegularFile(file)) out.add(name);
            }
        }
        return out;
    }

    /**
     * Re-hashes every stored ROM and BIOS.
     *
     * <p>The file's name is what every cartridge points at; if the bytes
     * behind it no longer hash to that name, the emulator would load the
     * wrong ROM without ever noticing. Anything that does not match is
     * moved aside rather than deleted.
     *
     * @return what was moved aside
     */
    public List<String> verify() throws IOException {
        List<String> damaged = new ArrayList<>();
        // Each ROM is read fully into memory to hash it. The used total is not adjusted here;
        // rescan recounts it afterwards.
        for (String sha1 : romHashes()) {
            Path file = roms.resolve(sha1);
            if (!RomCache.sha1(Files.readAllBytes(file)).equals(sha1)) {
                moveAside(roms, file);
                damaged.add(sha1);
            }
        }
        for (RomFormats.Bios type : RomFormats.allBios()) {
            Path file = biosFile(type);
            // An absent BIOS is not reported. Only a present file with the wrong size or hash is
            // moved aside.
            if (Files.isRegularFile(file) && !hasBios(type)) {
                moveAside(bios, file);
                damaged.add(type.fileName());
            }
        }
        return damaged;
    }

    /** Recounts the bytes used by stored ROMs. */
    public void rescan() throws IOException {
        used = scan();
    }

    private static void moveAside(Path dir, Path file) throws IOException {
        Path aside = dir.resolve("damaged");
        Files.createDirectories(aside);
        // The millisecond suffix keeps repeated failures of the same name apart. Two in the same
        // millisecond overwrite each other.
        Files.move(file, aside.resolve(file.getFileName().toString() + "-" + System.currentTimeMillis()),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public void putRom(String sha1, byte[] data) throws IOException {
        Path dest = romFile(sha1).orElseThrow(
                () -> new IllegalArgumentException("not a SHA-1: " + sha1));
        // An existing file is kept as is and not counted again, so used grows only by files
        // actually written.
        if (Files.exists(dest)) return; // content-addressed: already have it
        write(roms, dest, data);
        used += data.length;
    }

    // --- BIOS --------------------------------------------------------------

    public Path biosFile(RomFormats.Bios type) {
        return bios.resolve(type.fileName());
    }

    /** Present at the right size and with the right bytes. */
    public boolean hasBios(RomFormats.Bios type) {
        Path file = biosFile(type);
        try {
            return Files.isRegularFile(file)
                    && Files.size(file) == type.size()
                    && RomCache.sha1(Files.readAllBytes(file))
                    .equals(type.sha1());
        } catch (IOException e) {
            return false;
        }
    }

    public void putBios(RomFormats.Bios type, byte[] data) throws IOException {
        write(bios, biosFile(type), data);
    }

    // --- Atomic write ------------------------------------------------------
    //
    // Write-temp-then-rename: a reader never sees a half-written
    // file.

    private static void write(Path dir, Path dest, byte[] data) throws IOException {
        Files.createDirectories(dir);
        // The temp file sits in the target directory so the move stays on one file system. Its
        // name ends in .tmp, so it never matches the hash pattern.
        Path temp = Files.createTempFile(dir, dest.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, data);
            // ATOMIC_MOVE throws if the file system can't rename atomically. The write then fails
            // instead of falling back to a copy.
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp is gone and this does nothing. After a failure it
            // removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
