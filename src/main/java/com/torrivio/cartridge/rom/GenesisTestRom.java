package com.torrivio.cartridge.rom;

import java.nio.charset.StandardCharsets;

/**
 * A Sega Genesis test ROM. The core is hand-assembled 68000 machine code: it
 * sets up the VDP, sets the backdrop color, waits for START, changes the color,
 * waits for Z on a six-button pad (read by toggling TH on the controller port)
 * and changes the color again.
 *
 * <p>Layout: 68000 vector table at {@code 0x000–0x0FF}, the standard header at
 * {@code 0x100–0x1FF}, code from {@code 0x200}, and a 16-bit big-endian checksum
 * at {@code 0x18E} of the words covering {@code 0x200–END}.
 */
public final class GenesisTestRom {

    private static final int SIZE = 0x10000;
    private static final int MAIN = 0x0200;
    private static final int SET_COLOR = 0x0400;
    private static final int WAIT_VBLANK = 0x0410;

    private GenesisTestRom() {}

    public static byte[] build() {
        byte[] rom = new byte[SIZE];

        // --- vector table: initial SP and every vector → MAIN ---
        put32(rom, 0x0000, 0x00FFFE00); // initial stack pointer
        // Offset 4 is the reset program counter. Pointing every other vector at MAIN too makes any
        // exception or interrupt restart the program.
        for (int v = 4; v < 0x100; v += 4) put32(rom, v, MAIN);

        // --- 68000 entry: MAIN ---
        Code c = new Code(rom, MAIN);
        c.w(0x46FC, 0x2700);                 // move.w #$2700,sr
        c.w(0x41F9, 0x00C0, 0x0004);         // lea $C00004,a0   ; VDP control
        c.w(0x45F9, 0x00C0, 0x0000);         // lea $C00000,a2   ; VDP data
        c.w(0x43F9, 0x00A1, 0x0003);         // lea $A10003,a1   ; controller 1 data
        c.w(0x1039, 0x00A1, 0x0001);         // move.b $A10001,d0 ; hardware version
        c.w(0x0200, 0x000F);                 // andi.b #$0F,d0
        // Skips the 10-byte (five-word) TMSS write below. Resizing that instruction means changing
        // this displacement.
        c.w(0x670A);                         // beq.s +10        ; no TMSS
        c.w(0x23FC, 0x5345, 0x4741, 0x00A1, 0x4000); // move.l #'SEGA',$A14000
        c.w(0x30BC, 0x8004);                 // move.w #$8004,(a0)
        c.w(0x30BC, 0x8144);                 // move.w #$8144,(a0) ; display on
        c.w(0x30BC, 0x8700);                 // move.w #$8700,(a0) ; backdrop = color 0
        c.w(0x323C, 0x000E).jsr(SET_COLOR);  // first color
        c.w(0x13FC, 0x0040, 0x00A1, 0x0009); // move.b #$40,$A10009 ; TH as output

        // wait for START
        int waitStart = c.at;
        // Buttons read 0 when pressed, so the loop repeats while bit 5 stays set.
        c.th(false);
        c.w(0x1011);                         // move.b (a1),d0
        c.w(0x0800, 0x0005);                 // btst #5,d0
        c.branch(0x6600, waitStart);         // bne.s waitStart
        c.w(0x323C, 0x00E0).jsr(SET_COLOR);  // second color

        // wait for Z (six-button pad)
        int waitZ = c.at;
        // The VBlank wait leaves a pause before the TH pulses, so each check starts the pad's
        // toggle sequence afresh. The toggle count decides which buttons the read returns.
        c.th(true).jsr(WAIT_VBLANK);
        c.th(false).th(true).th(false).th(true).th(false).th(true);
        c.w(0x1011);                         // move.b (a1),d0
        c.w(0x0800, 0x0000);                 // btst #0,d0
        // This loop spans 96 bytes, a displacement of -98. At most two more th() calls still fit a
        // short branch.
        c.branch(0x6600, waitZ);             // bne.s waitZ
        c.w(0x323C, 0x0E00).jsr(SET_COLOR);  // third color
        c.branch(0x6000, c.at);              // spin: bra.s spin

        // --- SET_COLOR: writes D1 to CRAM color 0 ---
        Code setColor = new Code(rom, SET_COLOR);
        // Relies on a0 and a2 loaded by MAIN. At 10 bytes it must stay under 16 to end before
        // WAIT_VBLANK.
        setColor.w(0x20BC, 0xC000, 0x0000);  // move.l #$C0000000,(a0) ; CRAM write, address 0
        setColor.w(0x3481);                  // move.w d1,(a2)
        setColor.w(0x4E75);                  // rts

        // --- WAIT_VBLANK: wait until the current VBlank clears, then until it sets. ---
        Code wait = new Code(rom, WAIT_VBLANK);
        // Waiting out any VBlank in progress first means the routine always returns at the start
        // of a fresh one. Uses a0 from MAIN.
        int outside = wait.at;
        wait.w(0x3010, 0x0800, 0x0003);      // move.w (a0),d0 ; btst #3,d0
        wait.branch(0x6600, outside);        // bne.s outside
        int inside = wait.at;
        wait.w(0x3010, 0x0800, 0x0003);      // move.w (a0),d0 ; btst #3,d0
        wait.branch(0x6700, inside);         // beq.s inside
        wait.w(0x4E75);                      // rts

        // --- header ---
        text(rom, 0x0100, 16, "SEGA GENESIS");
        text(rom, 0x0110, 16, "(C)CART 2026.OCT");
        text(rom, 0x0120, 48, "CARTRIDGE SELF-TEST");
        text(rom, 0x0150, 48, "CARTRIDGE SELF-TEST");
        text(rom, 0x0180, 14, "GM 00000000-00");
        text(rom, 0x0190, 16, "J6");
        put32(rom, 0x01A0, 0x00000000); // ROM start
        // Must equal SIZE - 1.
        put32(rom, 0x01A4, 0x0000FFFF); // ROM end
        put32(rom, 0x01A8, 0x00FF0000); // RAM start
        put32(rom, 0x01AC, 0x00FFFFFF); // RAM end
        text(rom, 0x01B0, 64, "");
        text(rom, 0x01F0, 16, "JUE");   // region: Japan / US / Europe
        // checksum: sum every word 0x200–END (big-endian); store at 0x18E
        int sum = 0;
        // Must run after all code is written, since bytes below MAIN are not summed. Int
        // wraparound leaves the stored low 16 bits unaffected.
        for (int i = MAIN; i < SIZE; i += 2) sum += ((rom[i] & 0xFF) << 8) | (rom[i + 1] & 0xFF);
        rom[0x018E] = (byte) (sum >> 8);
        rom[0x018F] = (byte) sum;
        return rom;
    }

    private static void put32(byte[] rom, int at, int v) {
        for (int i = 0; i < 4; i++) rom[at + i] = (byte) (v >> (24 - (i * 8)));
    }

    /**
     * Space-pads and copies exactly len bytes, so longer strings are cut off.
     */
    private static void text(byte[] rom, int at, int len, String s) {
        byte[] b = String.format("%-" + len + "s", s).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, rom, at, len);
    }

    /** A tiny 68000 assembler: appends big-endian words to the ROM. */
    private static final class Code {
        private final byte[] rom;
        private int at;

        Code(byte[] rom, int at) {
            this.rom = rom;
            this.at = at;
        }

        Code w(int... words) {
            for (int word : words) {
                rom[at++] = (byte) (word >> 8);
                rom[at++] = (byte) word;
            }
            return this;
        }

        /** A short branch (8-bit displacement) to a ROM address. */
        Code branch(int opcode, int target) {
            // The displacement counts from at + 2, and only its low byte is kept, so the target
            // must lie within -128 to 127 of that.
            return w(opcode | ((target - (at + 2)) & 0xFF));
        }

        /** {@code jsr} to an absolute-long address. */
        Code jsr(int address) {
            return w(0x4EB9, address >> 16, address & 0xFFFF);
        }

        /** Sets TH on the controller port via {@code move.b #imm,(a1)}, then waits with nops. */
        Code th(boolean high) {
            // Each call emits 12 bytes: a two-word move plus four nops that give the pad time to
            // settle.
            w(0x12BC, high ? 0x0040 : 0);
            for (int i = 0; i < 4; i++) w(0x4E71); // nop × 4
            return this;
        }
    }
}
