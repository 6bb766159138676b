package com.torrivio.cartridge.netplay;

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
 * The persisted resume point of a game: one file per console position or handheld,
 * under the world's mod directory. A resume point is only used when it matches the
 * boot and the cartridge it is read for.
 */
public final class ResumeStore {
    /** "CRSM". */
    private static final int MAGIC = 0x4352534D;
    /**
     * Any other version is read as no resume point, so a change to the layout below needs a new
     * version number.
     */
    private static final int VERSION = 1;
    /** Largest state accepted on read: 64 MiB. */
    private static final int MAX_STATE = 67_108_864;

    private ResumeStore() {}

    /** A saved resume point. */
    public record Resume(int bootId, UUID cartId, int frame, boolean everHeld, String core, byte[] state) {}

    /**
     * Where a console's resume point resides, named by dimension and block position.
     */
    public static Path file(Path worldModDir, String dimensionNamespace, String dimensionPath,
                            int x, int y, int z) {
        return worldModDir.resolve("resume")
                .resolve(dimensionNamespace).resolve(dimensionPath)
                .resolve(x + "_" + y + "_" + z + ".state");
    }

    /** Where a handheld's resume point lives, named by the handheld's id. */
    public static Path handheldFile(Path worldModDir, UUID handheld) {
        return worldModDir.resolve("resume_handheld").resolve(handheld + ".state");
    }

    /** Writes the resume point atomically: the file is written to a temporary file and
     *  moved into place, so the old one stays intact until the new one is complete. */
    public static void write(Path file, Resume resume) throws IOException {
        // The header takes 39 bytes plus the encoded core name; the extra 256 is only a starting
        // capacity.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(resume.state().length + 256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(resume.bootId);
            out.writeLong(resume.cartId.getMostSignificantBits());
            out.writeLong(resume.cartId.getLeastSignificantBits());
            out.writeInt(resume.frame);
            out.writeBoolean(resume.everHeld);
            // WriteUTF throws an IOException when the encoded core exceeds 65535 bytes, and
            // nothing is written.
            out.writeUTF(resume.core);
            out.writeInt(resume.state.length);
            out.write(resume.state);
        }
        Files.createDirectories(file.getParent());
        // The temp file sits in the target's directory so the move stays on one file store and can
        // be atomic.
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, bytes.toByteArray());
            // Where atomic moves are unsupported this throws; the temp file is then removed and
            // the old file stays as it was.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is already gone, so this does nothing.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The resume point, if it is for this boot and cartridge. A missing, foreign or
     * damaged file yields empty.
     */
    public static Optional<Resume> read(Path file, int bootId, UUID cartId) {
        // A directory counts the same as a missing file.
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return Optional.empty();
            int savedBoot = in.readInt();
            UUID savedCart = new UUID(in.readLong(), in.readLong());
            int frame = in.readInt();
            boolean everHeld = in.readBoolean();
            String core = in.readUTF();
            int size = in.readInt();
            // Check the header before reading the state itself.
            if (savedBoot != bootId || !savedCart.equals(cartId) || frame < 0 || size <= 0 || size > MAX_STATE) {
                return Optional.empty();
            }
            // ReadNBytes returns fewer bytes at end of file, so a truncated file is caught below.
            // Bytes after the state are not read.
            byte[] state = in.readNBytes(size);
            if (state.length != size) return Optional.empty();
            return Optional.of(new Resume(savedBoot, savedCart, frame, everHeld, core, state));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Deletes the resume point. A missing file is no error here. */
    public static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // A leftover file is rejected on read unless it matches the boot and cartridge.
        }
    }
}
