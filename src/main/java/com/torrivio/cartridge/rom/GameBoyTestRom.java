package com.torrivio.cartridge.rom;

import java.nio.charset.StandardCharsets;

/**
 * A minimal Game Boy test ROM. It contains a Game Boy header with correct
 * checksums (the logo region is left empty) and a tiny program that sets the
 * background palette color.
 *
 * <p>Two flavours: {@link #build()} (no save) and {@link #withBattery()} (declares
 * battery-backed external RAM, for testing save sync). Both have correct checksums.
 */
public final class GameBoyTestRom {

    private static final int SIZE = 0x8000;

    private GameBoyTestRom() {}

    public static byte[] build() {
        return build(false);
    }

    /** Same as {@link #build()} but declaring battery-backed 8KB external RAM. */
    public static byte[] withBattery() {
        return build(true);
    }

    private static byte[] build(boolean battery) {
        byte[] rom = new byte[SIZE];

        // 0x0100: jp 0x0150. After the 0x0104 logo region we put our entry point.
        put(rom, 0x0100, 0x00, 0xC3, 0x50, 0x01);

        // The program must start at 0x0150, the target of the jump written above.
        put(rom, 0x0150, 0xF3, 0x31, 0xFE, 0xFF, 0xFE, 0x11, 0x20, 0x1D, 0xF0, 0x44, 0xFE, 0x90, 0x20, 0xFA, 0x3E,
                0x80, 0xE0, 0x68, 0x06, 0x20, 0x3E, 0x1F, 0xE0, 0x69, 0x3E, 0x00, 0xE0, 0x69, 0x05, 0x20, 0xF5, 0x0E,
                0x01, 0x18, 0x08, 0x00, 0x00, 0x3E, 0x00, 0xE0, 0x47, 0x0E, 0x00, 0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00,
                0xF0, 0x00, 0xE6, 0x08, 0x20, 0xF4, 0x79, 0xB7, 0x28, 0x19, 0xF0, 0x44, 0xFE, 0x90, 0x20, 0xFA, 0x3E,
                0x80, 0xE0, 0x68, 0x06, 0x20, 0x3E, 0xE0, 0xE0, 0x69, 0x3E, 0x03, 0xE0, 0x69, 0x05, 0x20, 0xF5, 0x18,
                0x04, 0x3E, 0xFF, 0xE0, 0x47, 0x18, 0xFE);

        // 0x0134: title — "CARTRIDGE TEST"
        text(rom, 0x0134, 15, "CARTRIDGE TEST");

        rom[0x0143] = (byte) 0x80; // CGB flag: supports color
        rom[0x0146] = 0x00; // no SGB
        rom[0x0147] = (byte) (battery ? 0x03 : 0x00); // MBC1+RAM+BATTERY : ROM only
        rom[0x0148] = 0x00; // 32KB, no banking
        rom[0x0149] = (byte) (battery ? 0x02 : 0x00); // 8KB external RAM : none
        rom[0x014A] = 0x01; // non-Japan

        // Must run after every header write from 0x0134 to 0x014C. Each byte is subtracted along
        // with 1, and only the low 8 bits are stored.
        int headerChecksum = 0;
        for (int i = 0x0134; i <= 0x014C; i++) headerChecksum = headerChecksum - (rom[i] & 0xFF) - 1;
        rom[0x014D] = (byte) headerChecksum;
        // Covers every byte except its own two, including the header checksum, so it must come
        // after that. The most it can reach is 32768 × 255, which fits in an int. Only the low 16
        // bits are stored, high byte first.
        int globalChecksum = 0;
        for (int i = 0; i < SIZE; i++) {
            if (i == 0x014E || i == 0x014F) continue;
            globalChecksum += (rom[i] & 0xFF);
        }
        rom[0x014E] = (byte) (globalChecksum >> 8);
        rom[0x014F] = (byte) globalChecksum;
        return rom;
    }

    private static void put(byte[] rom, int at, int... bytes) {
        for (int i = 0; i < bytes.length; i++) rom[at + i] = (byte) bytes[i];
    }

    /**
     * Pads with zero bytes, not spaces, and truncates at len. The 14-character title leaves 0x0142
     * zero, and the field ends just before the CGB flag at 0x0143.
     */
    private static void text(byte[] rom, int at, int len, String s) {
        byte[] b = String.format("%-" + len + "s", s).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) rom[at + i] = (i >= s.length()) ? 0 : b[i];
    }
}
