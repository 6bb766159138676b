/*
 * Checks that RomStore files ROMs by their lowercase SHA-1 and accepts only a hash as a name.
 * Storing the same ROM twice takes space once. The store rescans its size from disk. verify()
 * moves aside files whose content does not match their name, and removes a BIOS file with the
 * wrong bytes.
 */
package com.torrivio.cartridge.rom;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.emu.RomCache;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RomStoreTest {

    @Test
    void storesByHashAndMovesDamagedFilesAside(@TempDir Path root) throws Exception {
        RomStore store = new RomStore(root);
        byte[] rom = GameBoyTestRom.build();
        String sha1 = RomCache.sha1(rom);
        // Forty characters, but they form a path rather than a hash, so no file is looked up.
        assertEquals(Optional.empty(), store.romFile("../" + sha1.substring(3)), "not a hash, not a path");
        // Only lowercase hex is taken as a hash.
        assertThrows(IllegalArgumentException.class, () -> store.putRom(sha1.toUpperCase(), rom));
        store.putRom(sha1, rom);
        store.putRom(sha1, rom);
        assertTrue(store.hasRom(sha1));
        // The second put of the same hash adds no bytes.
        assertEquals(rom.length, store.usedBytes(), "content-addressed: stored once");
        assertEquals(64, store.romHeader(sha1).length);
        String wrong = RomCache.sha1(new byte[1]);
        // Stores two bytes under the hash of different content, so the name and content disagree
        // until verify runs.
        store.putRom(wrong, new byte[] {1, 2});
        store.putBios(RomFormats.FDS_BIOS, new byte[8 * 1024]);
        assertFalse(store.hasBios(RomFormats.FDS_BIOS), "right size, wrong bytes");
        // A new store on the same root counts 2 extra bytes for the mismatched ROM; the 8 KiB BIOS
        // is not in this total.
        assertEquals(rom.length + 2, new RomStore(root).usedBytes(), "rescanned from disk");

        // verify names the mismatched ROM's hash and the BIOS file name, in that order.
        assertEquals(List.of(wrong, RomFormats.FDS_BIOS.fileName()), store.verify());
        assertFalse(store.hasRom(wrong));
        assertTrue(store.hasRom(sha1));
        assertFalse(Files.exists(store.biosFile(RomFormats.FDS_BIOS)));
        try (var aside = Files.list(root.resolve("roms/damaged"))) {
            // Only one entry ends up in roms/damaged, and the BIOS is gone from its path.
            assertEquals(1, aside.count(), "moved aside, not deleted");
        }
        assertEquals(List.of(sha1), store.romHashes());
    }
}
