/*
 * Checks that ResumeStore writes one resume record per file, replacing it in place. A read yields
 * a value only when the boot number and cartridge UUID match the ones asked for. Missing,
 * truncated, corrupted or empty-state files all read as Optional.empty(). Reading never throws on
 * these cases.
 */
package com.torrivio.cartridge.netplay;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.netplay.ResumeStore.Resume;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResumeStoreTest {

    @Test
    void roundTripOnlyForItsBootAndCartridge(@TempDir Path dir) throws Exception {
        UUID cart = UUID.randomUUID();
        // The path is built from the directory, two name parts and three coordinates; the file
        // does not exist yet.
        Path file = ResumeStore.file(dir, "minecraft", "overworld", 1, -2, 3);
        assertEquals(Optional.empty(), ResumeStore.read(file, 7, cart), "missing");
        ResumeStore.write(file, new Resume(7, cart, 99, false, "old", new byte[] {9}));
        // The second write replaces the first, so the later fields are the ones read back below.
        ResumeStore.write(file, new Resume(7, cart, 120, true, "mgba", new byte[] {1, 2, 3}));
        try (var files = Files.list(file.getParent())) {
            assertEquals(1, files.count(), "replaced in place, no temporary left");
        }
        Resume r = ResumeStore.read(file, 7, cart).orElseThrow();
        assertEquals(120, r.frame());
        assertTrue(r.everHeld());
        assertEquals("mgba", r.core());
        assertArrayEquals(new byte[] {1, 2, 3}, r.state());
        // The boot number passed to read must equal the one stored; 8 against the stored 7 gives
        // nothing.
        assertEquals(Optional.empty(), ResumeStore.read(file, 8, cart), "other boot");
        assertEquals(Optional.empty(), ResumeStore.read(file, 7, UUID.randomUUID()), "other cartridge");
        byte[] bytes = Files.readAllBytes(file);
        // Dropping the last byte cuts the state short.
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 1));
        assertEquals(Optional.empty(), ResumeStore.read(file, 7, cart), "truncated state");
        // bytes is still the full, untruncated copy, so after this flip only the first byte
        // differs from a valid file.
        bytes[0] ^= 1;
        Files.write(file, bytes);
        assertEquals(Optional.empty(), ResumeStore.read(file, 7, cart), "bad magic");
        ResumeStore.delete(file);
        assertFalse(Files.exists(file));
        // A record with a zero-length state can be written, but it is never returned by read.
        ResumeStore.write(file, new Resume(7, cart, 0, false, "mgba", new byte[0]));
        assertEquals(Optional.empty(), ResumeStore.read(file, 7, cart), "empty state");
    }
}
