/*
 * Checks RomFormats.detect, which recognises console ROM formats from their headers and sizes, and
 * normalize for the three N64 byte orders. Each test builds a minimal image, confirms it is
 * detected, then breaks one byte or the size and expects Optional.empty().
 */
package com.torrivio.cartridge.rom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class RomFormatsTest {

    private static Optional<String> detect(byte[] rom) { return RomFormats.detect(rom); }

    /**
     * Returns a zeroed array of the given size with the values written from the given offset; ints
     * let callers write 0x80 and above.
     */
    private static byte[] with(int size, int at, int... bytes) {
        byte[] rom = new byte[size];
        for (int i = 0; i < bytes.length; i++) rom[at + i] = (byte) bytes[i];
        return rom;
    }

    @Test
    void nesAndFds() {
        assertEquals(Optional.of("nes"), detect(with(32, 0, 'N', 'E', 'S', 0x1A)));
        assertEquals(Optional.of("fds"), detect(with(32, 0, 'F', 'D', 'S', 0x1A)));
        // A raw disk image: byte 0 is 1, followed by the marker text from offset 1.
        byte[] disk = with(64, 0, 0x01);
        System.arraycopy("*NINTENDO-HVC*".getBytes(), 0, disk, 1, 14);
        assertEquals(Optional.of("fds"), detect(disk));
        assertEquals(Optional.empty(), detect(with(16, 0, 'N', 'E', 'S', 0x1A)), "header alone is too short");
        assertEquals(Optional.empty(), detect(new byte[64]));
    }

    @Test
    void n64InEveryByteOrder() {
        // The same eight bytes in three orders: as given, swapped within each 16-bit pair, and
        // reversed within each 32-bit word.
        byte[] z64 = with(0x100000, 0, 0x80, 0x37, 0x12, 0x40, 1, 2, 3, 4);
        byte[] v64 = with(0x100000, 0, 0x37, 0x80, 0x40, 0x12, 2, 1, 4, 3);
        byte[] n64 = with(0x100000, 0, 0x40, 0x12, 0x37, 0x80, 4, 3, 2, 1);
        for (byte[] rom : new byte[][] {z64, v64, n64}) {
            assertEquals(Optional.of("n64"), detect(rom));
            // normalize brings all three orders back to the first one.
            assertArrayEquals(Arrays.copyOf(z64, 8), Arrays.copyOf(RomFormats.normalize(rom), 8));
        }
        assertEquals(Optional.empty(), detect(Arrays.copyOf(z64, 0x100002)), "not a multiple of 4");
        // 0xFFFFC is four bytes short of 1 MiB.
        assertEquals(Optional.empty(), detect(Arrays.copyOf(z64, 0xFFFFC)), "under 1 MiB");
    }

    /**
     * Builds a test Game Boy ROM with the given compatibility flag (0x143) and cartridge type
     * (0x147). It then recomputes the header checksum at 0x14D, which subtracts each byte from
     * 0x134 to 0x14C plus one, so the header stays valid.
     */
    private static byte[] gameBoy(int cgb, int type) {
        byte[] rom = GameBoyTestRom.build();
        rom[0x143] = (byte) cgb;
        rom[0x147] = (byte) type;
        int sum = 0;
        for (int i = 0x134; i <= 0x14C; i++) sum = sum - (rom[i] & 0xFF) - 1;
        rom[0x14D] = (byte) sum;
        return rom;
    }

    @Test
    void gameBoyModels() {
        assertEquals(Optional.of("gb_dual"), detect(GameBoyTestRom.build()));
        assertEquals(Optional.of("gb_dual"), detect(GameBoyTestRom.withBattery()));
        // Flag 0 is a plain Game Boy game, while 0xC0 below marks a Color-only game.
        assertEquals(Optional.of("gb"), detect(gameBoy(0x00, 0x00)));
        assertEquals(Optional.of("gbc"), detect(gameBoy(0xC0, 0x1B)));
        assertEquals(Optional.empty(), detect(gameBoy(0x00, 0x04)), "unknown cartridge type");
        byte[] bad = GameBoyTestRom.build();
        // Bumping the stored checksum leaves the header otherwise valid, so only the checksum
        // check can reject it.
        bad[0x14D]++;
        assertEquals(Optional.empty(), detect(bad), "header checksum");
    }

    @Test
    void gameBoyAdvance() {
        byte[] rom = GameBoyAdvanceTestRom.build();
        assertEquals(Optional.of("gba"), detect(rom));
        // 0xBD holds the header complement check, so changing it invalidates the header.
        rom[0xBD]++;
        assertEquals(Optional.empty(), detect(rom));
    }

    @Test
    void snesByChecksumOrMapMode() {
        byte[] rom = SnesTestRom.build();
        assertEquals(Optional.of("snes"), detect(rom));
        // Copier header in front, checksum broken: the map-mode byte and title still say LoROM.
        byte[] copier = new byte[0x200 + rom.length];
        System.arraycopy(rom, 0, copier, 0x200, rom.length);
        // 0x7FDE is the checksum in the LoROM header at 0x7FC0; flipping one bit breaks it.
        copier[0x200 + 0x7FDE] ^= 1;
        assertEquals(Optional.of("snes"), detect(copier));
        // The title's first byte becomes a control character.
        copier[0x200 + 0x7FC0] = 0x07;
        assertEquals(Optional.empty(), detect(copier), "unprintable title, no checksum");
    }

    @Test
    void genesisPlainAndSmd() {
        byte[] rom = GenesisTestRom.build();
        assertEquals(Optional.of("genesis"), detect(rom));
        // SMD: 512-byte header, then per 16 KiB block the odd bytes, then the even bytes.
        byte[] smd = new byte[0x200 + rom.length];
        // Byte 0 is the count of 16 KiB blocks; bytes 8 and 9 carry the SMD marker checked below.
        smd[0] = (byte) (rom.length / 0x4000);
        smd[1] = 3;
        smd[8] = (byte) 0xAA;
        smd[9] = (byte) 0xBB;
        for (int block = 0; block < rom.length; block += 0x4000)
            for (int i = 0; i < 0x2000; i++) {
                // For example, in block 0, rom[1] lands at smd[0x200] and rom[0] at smd[0x2200].
                smd[0x200 + block + i] = rom[block + 2 * i + 1];
                smd[0x200 + block + 0x2000 + i] = rom[block + 2 * i];
            }
        assertEquals(Optional.of("genesis"), detect(smd));
        smd[9] = 0;
        assertEquals(Optional.empty(), detect(smd), "no SMD marker");
    }
}
