package com.torrivio.cartridge.rom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A minimal GBA test ROM, the counterpart of {@link GameBoyTestRom}. It contains
 * a tiny ARM program, a header with a stable game title and code and a valid
 * complement checksum, and a SRAM_V113 save marker.
 */
public final class GameBoyAdvanceTestRom {

    private static final int SIZE = 0x10000;
    private static final int[] CODE = {
            0xE3A00301, 0xE3A01B01, 0xE3811003, 0xE1C010B0,
            0xE3A0240E, 0xE3A0305A, 0xE5C23000, 0xE3A0801F,
            0xE3A09E3E, 0xE280AE13, 0xE1DA40B0, 0xE3140008,
            0x01A05009, 0x11A05008, 0xE3A06406, 0xE3A07C96,
            0xE0C650B2, 0xE2577001, 0x1AFFFFFC, 0xEAFFFFF5,
    };

    private GameBoyAdvanceTestRom() {}

    public static byte[] build() {
        byte[] rom = new byte[SIZE];
        ByteBuffer b = ByteBuffer.wrap(rom).order(ByteOrder.LITTLE_ENDIAN);
        // entry: branch to the program at 0xC0
        b.putInt(0, 0xEA00002E);
        // The 20 words fill 0xC0–0x10F, which leaves 80 words of room before the save marker at
        // 0x200.
        for (int i = 0; i < CODE.length; i++) {
            b.putInt(0xC0 + i * 4, CODE[i]);
        }
        // The title field spans 0xA0–0xAB, so a title over 12 characters would overwrite the code
        // at 0xAC.
        put(rom, 0xA0, "CARTRIDGE");
        put(rom, 0xAC, "ZCTE");
        put(rom, 0xB0, "00");
        rom[0xB2] = (byte) 0x96;
        // Must run after every header write. The stored byte makes bytes 0xA0–0xBD plus 0x19 total
        // zero modulo 256.
        int sum = 0;
        for (int i = 0xA0; i <= 0xBC; i++) sum -= (rom[i] & 0xFF);
        rom[0xBD] = (byte) (sum - 0x19);
        put(rom, 0x200, "SRAM_V113");
        return rom;
    }

    private static void put(byte[] rom, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, rom, at, b.length);
    }
}
