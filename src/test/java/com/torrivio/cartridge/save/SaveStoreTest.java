/*
 * Checks SaveStore's two kinds of save: battery memory by UUID, bounded by MAX_SRAM, and
 * memory-card states holding a ROM hash, core, time and state bytes. Writes that break a bound
 * throw IOException. Reads of missing, oversized, truncated, empty or differently versioned files
 * give Optional.empty() instead.
 */
package com.torrivio.cartridge.save;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.save.SaveStore.CardState;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveStoreTest {

    @Test
    void batterySavesRoundTripWithinTheirBound(@TempDir Path dir) throws Exception {
        SaveStore store = new SaveStore(dir);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Both an empty save and one byte over MAX_SRAM are refused on write.
        assertThrows(IOException.class, () -> store.writeSram(a, new byte[0]));
        assertThrows(IOException.class, () -> store.writeSram(a, new byte[SaveStore.MAX_SRAM + 1]));
        // Copying from a UUID with no save creates nothing at the target.
        store.copySram(a, b);
        assertEquals(Optional.empty(), store.readSram(b), "nothing to copy");
        store.writeSram(a, new byte[] {1, 2});
        store.copySram(a, b);
        assertArrayEquals(new byte[] {1, 2}, store.readSram(b).orElseThrow());
        store.deleteSram(a);
        assertEquals(Optional.empty(), store.readSram(a));
        // The file is written directly to bypass the write check, so this shows the read applies
        // the same bound.
        Files.write(store.sramFile(a), new byte[SaveStore.MAX_SRAM + 1]);
        assertEquals(Optional.empty(), store.readSram(a), "oversized file on disk");
    }

    @Test
    void memoryCardsRoundTripAndRefuseDamage(@TempDir Path dir) throws Exception {
        SaveStore store = new SaveStore(dir);
        UUID card = UUID.randomUUID();
        assertEquals(Optional.empty(), store.readCard(card));
        store.writeCard(card, new CardState("ab12", "mgba", 42L, new byte[] {5, 6, 7}));
        CardState back = store.readCard(card).orElseThrow();
        assertEquals("ab12", back.romSha1());
        assertEquals("mgba", back.core());
        assertEquals(42L, back.savedAt());
        assertArrayEquals(new byte[] {5, 6, 7}, back.state());
        // The full bytes are kept here and reused below for the version check.
        byte[] bytes = Files.readAllBytes(store.cardFile(card));
        Files.write(store.cardFile(card), Arrays.copyOf(bytes, bytes.length - 1));
        assertEquals(Optional.empty(), store.readCard(card), "truncated");
        // A card with a zero-length state can be written, but reads back as empty.
        store.writeCard(card, new CardState("ab12", "mgba", 0L, new byte[0]));
        assertEquals(Optional.empty(), store.readCard(card), "empty state");
        // Restores the earlier intact bytes but sets byte 4 to 9, which the store treats as
        // another format version and refuses.
        bytes[4] = 9;
        Files.write(store.cardFile(card), bytes);
        assertEquals(Optional.empty(), store.readCard(card), "other version");
    }
}
