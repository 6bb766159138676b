package com.torrivio.cartridge.rom;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A small SNES self-test ROM built into the mod.
 *
 * <p>It shows a red screen until Start is pressed on the first
 * controller, then a green one.
 */
public final class SnesTestRom {
    /** LoROM, 32 KiB. */
    private static final int SIZE = 0x8000;
    private static final int HEADER = 0x7FC0;

    private SnesTestRom() {
    }

    public static byte[] build() {
        byte[] rom = new byte[SIZE];
        Arrays.fill(rom, (byte) 0xFF);

        // Copied to offset 0, which LoROM maps to $8000, the address every vector uses. The beq
        // offset of -7 jumps back over beq (2), and (2) and lda (3) to re-read JOY1H. Colours are
        // 15-bit BGR: $001F is full red and $03E0 is full green.
        int[] code = {
                0x78,                         // sei
                0x18, 0xFB,                   // clc, xce   native mode
                0xE2, 0x30,                   // sep #$30   8-bit A and index registers
                0xA9, 0x8F, 0x8D, 0x00, 0x21, // lda #$8f, sta INIDISP   forced blank
                0x9C, 0x21, 0x21,             // stz CGADD   palette entry 0, the backdrop
                0xA9, 0x1F, 0x8D, 0x22, 0x21, // lda #$1f, sta CGDATA   red, low byte
                0x9C, 0x22, 0x21,             // stz CGDATA   high byte
                0xA9, 0x0F, 0x8D, 0x00, 0x21, // lda #$0f, sta INIDISP   display on
                0xA9, 0x01, 0x8D, 0x00, 0x42, // lda #$01, sta NMITIMEN   automatic joypad read
                0xAD, 0x19, 0x42,             // lda JOY1H
                0x29, 0x10,                   // and #$10   Start
                0xF0, 0xF9,                   // beq -7     wait until pressed
                0xA9, 0x8F, 0x8D, 0x00, 0x21, // lda #$8f, sta INIDISP   forced blank
                0x9C, 0x21, 0x21,             // stz CGADD
                0xA9, 0xE0, 0x8D, 0x22, 0x21, // lda #$e0, sta CGDATA   green, low byte
                0xA9, 0x03, 0x8D, 0x22, 0x21, // lda #$03, sta CGDATA   high byte
                0xA9, 0x0F, 0x8D, 0x00, 0x21, // lda #$0f, sta INIDISP   display on
                0x80, 0xFE                    // bra -2   loop forever
        };
        for (int i = 0; i < code.length; i++) {
            rom[i] = (byte) code[i];
        }

        // 21-character title in the header, padded with spaces.
        byte[] name = "CARTRIDGE SELF-TEST   ".getBytes(StandardCharsets.US_ASCII);
        // Only the first 21 bytes are copied, so the string's 22nd character is dropped.
        System.arraycopy(name, 0, rom, HEADER, 21);
        rom[HEADER + 21] = 0x20; // ROM speed: slow, LoROM
        rom[HEADER + 22] = 0x00; // cartridge type: ROM only
        rom[HEADER + 23] = 0x05; // ROM size: 32 KiB
        rom[HEADER + 24] = 0x00; // no SRAM
        rom[HEADER + 25] = 0x01; // NTSC
        rom[HEADER + 26] = 0x00; // licensee
        rom[HEADER + 27] = 0x00; // version

        // Every vector points at $8000, the start of the code.
        for (int v = 0x7FE4; v < SIZE; v += 2) {
            rom[v] = 0x00;
            rom[v + 1] = (byte) 0x80;
        }
        // Checksum placeholders, so the sum below already counts them.
        rom[HEADER + 28] = (byte) 0xFF;
        rom[HEADER + 29] = (byte) 0xFF;
        rom[HEADER + 30] = 0x00;
        rom[HEADER + 31] = 0x00;

        // Checksum and complement.
        int sum = 0;
        for (byte b : rom) {
            sum += b & 0xFF;
        }
        // The sum is at most 32768 × 255 = 8,355,840, well inside an int. Only the low 16 bits are
        // stored.
        sum &= 0xFFFF;
        int complement = sum ^ 0xFFFF;
        rom[HEADER + 28] = (byte) complement;
        rom[HEADER + 29] = (byte) (complement >> 8);
        rom[HEADER + 30] = (byte) sum;
        rom[HEADER + 31] = (byte) (sum >> 8);
        return rom;
    }
}
