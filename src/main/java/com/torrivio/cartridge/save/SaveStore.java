package com.torrivio.cartridge.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;

/**
 * Where cartridges keep what they remember, on the server.
 *
 * <p>Two kinds of file. A battery save belongs to a {@code cart_id}; a
 * memory card belongs to the card item and carries a whole emulator
 * state. They are stored in separate directories. Files are written
 * atomically.
 */
public final class SaveStore {
    /** Largest battery save accepted. */
    public static final int MAX_SRAM = 128 * 1024;

    /**
     * A file whose first two ints don't match these reads as no card.
     */
    private static final int CARD_MAGIC = 0x434D4344;
    private static final int CARD_VERSION = 1;

    /** Largest emulator state accepted. */
    private static final int MAX_STATE = 64 * 1024 * 1024;

    private final Path sramDir;
    private final Path cardDir;

    public SaveStore(Path modDir) {
        this.sramDir = modDir.resolve("sram");
        this.cardDir = modDir.resolve("memory_cards");
    }

    // --- Battery saves -----------------------------------------------------

    public Path sramFile(UUID cartId) {
        return sramDir.resolve(cartId + ".sav");
    }

    public Optional<byte[]> readSram(UUID cartId) {
        Path file = sramFile(cartId);
        try {
            // Size is checked before reading, so an oversized file is never loaded. It reads as no
            // save, as does a missing or unreadable file.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_SRAM) {
                return Optional.empty();
            }
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public void writeSram(UUID cartId, byte[] sram) throws IOException {
        // An empty save is refused along with an oversized one. Both throw rather than write.
        if (sram.length == 0 || sram.length > MAX_SRAM) {
            throw new IOException("battery save of " + sram.length + " bytes");
        }
        replace(sramFile(cartId), sram);
    }

    /** Copies the battery save of one cartridge to another, if there is one. */
    public void copySram(UUID from, UUID to) throws IOException {
        // A missing source leaves the destination untouched, including any save it already has.
        Optional<byte[]> sram = readSram(from);
        if (sram.isPresent()) {
            writeSram(to, sram.get());
        }
    }

    /** Deletes the cartridge's battery save, if any. */
    public void deleteSram(UUID cartId) {
        delete(sramFile(cartId));
    }

    // --- Memory cards ------------------------------------------------------

    /**
     * What a memory card remembers.
     *
     * @param romSha1 the ROM the state was taken on; a state is only
     *                meaningful against that exact file
     * @param state   the emulator's own serialization, opaque to us
     */
    public record CardState(String romSha1, String core, long savedAt, byte[] state) {
    }

    public Path cardFile(UUID cardId) {
        return cardDir.resolve(cardId + ".state");
    }

    public void writeCard(UUID cardId, CardState state) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(state.state().length + 256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(CARD_MAGIC);
            out.writeInt(CARD_VERSION);
            // writeUTF throws if a string encodes to more than 65535 bytes.
            out.writeUTF(state.romSha1());
            out.writeUTF(state.core());
            out.writeLong(state.savedAt());
            // Layout is magic, version, ROM hash, core, savedAt, length, then the state bytes.
            // readCard must read in the same order.
            out.writeInt(state.state().length);
            out.write(state.state());
        }
        replace(cardFile(cardId), bytes.toByteArray());
    }

    public Optional<CardState> readCard(UUID cardId) {
        Path file = cardFile(cardId);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        // A truncated header ends in EOFException, which reads as no card.
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Files.readAllBytes(file)))) {
            // The version is read only when the magic matches.
            if (in.readInt() != CARD_MAGIC || in.readInt() != CARD_VERSION) {
                return Optional.empty();
            }
            String romSha1 = in.readUTF();
            String core = in.readUTF();
            long savedAt = in.readLong();
            int size = in.readInt();
            // Bounded before allocation. Zero-length states are rejected.
            if (size <= 0 || size > MAX_STATE) {
                return Optional.empty();
            }
            byte[] state = in.readNBytes(size);
            // readNBytes returns fewer bytes on a short file rather than throwing. Any bytes after
            // the state are ignored.
            if (state.length != size) {
                return Optional.empty();
            }
            return Optional.of(new CardState(romSha1, core, savedAt, state));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // --- Atomic write ------------------------------------------------------
    //
    // Write-temp-then-rename: a reader never sees a half written file,
    // and the old file stays in place until the new one is complete.

    private static void replace(Path dest, byte[] data) throws IOException {
        Files.createDirectories(dest.getParent());
        // The temp file is in the same directory so the rename stays on one file system.
        Path temp = Files.createTempFile(dest.getParent(),
                dest.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Does nothing after a successful move and removes the partial temp after a failure.
            Files.deleteIfExists(temp);
        }
    }

    private static void delete(Path file) {
        try {
            // Missing files and deletion errors are both ignored.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // best effort
        }
    }
}
