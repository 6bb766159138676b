package com.torrivio.cartridge.emu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Cache of imported ROMs, addressed by content hash so identical ROMs cost one copy. Files live
 * under {@code cartridge_mod/rom_cache/<sha1>}.
 */
public final class RomCache {
    /**
     * Only 40 lowercase hex characters pass, the exact form sha1() produces, so a name containing
     * a path separator or ".." can never resolve outside the cache directory.
     */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    private RomCache() {
    }

    /** The cache directory under the game directory. */
    public static Path directory(Path gameDir) {
        return gameDir.resolve("cartridge_mod").resolve("rom_cache");
    }

    /**
     * Caches {@code rom} and returns its hash. Stores atomically — temp file, then move — so
     * no reader sees a half-written ROM.
     */
    public static String put(Path gameDir, byte[] rom) throws IOException {
        String sha1 = sha1(rom);
        Path directory = directory(gameDir);
        Path target = directory.resolve(sha1);
        // An existing file with this name is taken to hold the same bytes and is not rewritten;
        // get() re-verifies the hash on every read.
        if (!Files.exists(target)) {
            Files.createDirectories(directory);
            // The temp file sits in the target's own directory, because ATOMIC_MOVE only works
            // within one file system.
            Path temp = Files.createTempFile(directory, sha1, ".tmp");
            try {
                Files.write(temp, rom);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a failed write or move.
                Files.deleteIfExists(temp);
            }
        }
        return sha1;
    }

    /** The cached ROM for {@code sha1}, verified against the hash; empty when missing or corrupt. */
    public static Optional<byte[]> get(Path gameDir, String sha1) throws IOException {
        if (!SHA1.matcher(sha1).matches()) {
            return Optional.empty();
        }
        Path file = directory(gameDir).resolve(sha1);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        byte[] rom = Files.readAllBytes(file);
        // Rehashing catches a truncated or altered file, which is reported as missing rather than
        // thrown.
        return sha1(rom).equals(sha1) ? Optional.of(rom) : Optional.empty();
    }

    /** Lowercase hex SHA-1. */
    public static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
