/*
 * Runs each console kind through a play session in the test client and server and checks the
 * picture, the input sent and the frame checksums. A wrapper around PacketDistributor.toServer
 * decodes every outgoing packet as the server would, records checksums per game and frame, ORs
 * together every button word per game, and then forwards the bytes unchanged. For each case the
 * test starts play, waits 20 ticks, checks the frame size and the centre colour, and holds Enter
 * until the picture changes. It then compares the client's checksums with the ones the server's
 * session kept, pulls the cartridge and waits for a black screen. The ROM builders and colour
 * checks are also used by the other play tests.
 */
package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.ChecksumPayload;
import com.torrivio.cartridge.net.InputFramesPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.rom.GameBoyAdvanceTestRom;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.GenesisTestRom;
import com.torrivio.cartridge.rom.SnesTestRom;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J15: each console plays its game on a TV (handhelds in hand) in the real cartridge-host. */
class PlayOnTvTest {
    /**
     * JUnit gives each test run a fresh temporary directory here; every case's held frame is
     * written into it as a PNG named after the case.
     */
    @TempDir
    Path dir;

    /** An NROM iNES game: red backdrop, green while Start is held. */
    static byte[] nesRom() {
        // iNES layout: a 16-byte header, one 16 KiB program bank and one 8 KiB character bank, so
        // program code starts at offset 16.
        byte[] rom = new byte[16 + 16384 + 8192];
        // Header magic followed by one program bank and one character bank; the other header bytes
        // stay zero, which selects mapper 0 (NROM).
        System.arraycopy(new byte[] {'N', 'E', 'S', 0x1A, 1, 1}, 0, rom, 0, 6);
        int[] code = {0x78, 0xD8, 0xA2, 0xFF, 0x9A, 0xA9, 0x00, 0x8D, 0x00, 0x20, 0x8D, 0x01, 0x20,
                0x2C, 0x02, 0x20, 0x10, 0xFB, 0x2C, 0x02, 0x20, 0x10, 0xFB, // two vblanks
                0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, // strobe pad 1
                0xAD, 0x16, 0x40, 0xAD, 0x16, 0x40, 0xAD, 0x16, 0x40, 0xAD, 0x16, 0x40, // A B Select Start
                0x29, 0x01, 0xF0, 0x04, 0xA2, 0x2A, 0xD0, 0x02, 0xA2, 0x16, // X = Start ? green : red
                0x2C, 0x02, 0x20, 0x10, 0xFB, 0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,
                0x8E, 0x07, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x06, 0x20, 0x8D, 0x05, 0x20, 0x8D, 0x05, 0x20,
                0xA9, 0x0A, 0x8D, 0x01, 0x20, 0x4C, 0x17, 0xC0, 0x40}; // backdrop = X, background on, loop; RTI
        // Code fills the start of the program bank; the rest of the bank stays zero up to the
        // vectors.
        for (int i = 0; i < code.length; i++) rom[16 + i] = (byte) code[i];
        int[] vectors = {0x5F, 0xC0, 0x00, 0xC0, 0x5F, 0xC0};
        // Offset 0x3FFA is the last six bytes of the 16 KiB bank, where the 6502 reads its NMI,
        // reset and IRQ vectors, each stored low byte first.
        for (int i = 0; i < 6; i++) rom[16 + 0x3FFA + i] = (byte) vectors[i];
        return rom;
    }

    /** The smallest image taken as an N64 game: 1 MiB in z64 order. */
    static byte[] n64Rom() {
        // 1 MiB, the size the doc comment gives as the smallest accepted.
        byte[] rom = new byte[1 << 20];
        // Filler whose bytes vary with the offset, so the image is not a uniform block.
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 7 ^ i >> 9);
        // The first four bytes are overwritten with the marker the doc comment calls z64 order.
        System.arraycopy(new byte[] {(byte) 0x80, 0x37, 0x12, 0x40}, 0, rom, 0, 4);
        // A 14-character ASCII title at offset 0x20.
        System.arraycopy("CARTRIDGE TEST".getBytes(), 0, rom, 0x20, 14);
        return rom;
    }

    /** What Start does: red to green, light to dark (a Game Boy without colour), or anything (stand-in cores). */
    enum Start {GREEN, DARK, MOVES}

    /**
     * name labels the assertion messages and the PNG file; width and height are the expected frame
     * size; play places or holds the console and returns the view it plays on.
     */
    record Case(String name, Start start, int width, int height, Function<PlaySetup, ConsoleView> play) {}

    @Test
    void eachConsolePlaysItsGame() throws Exception {
        try (PlaySetup s = PlaySetup.start("play-tv")) {
            // sent maps each game to the checksum the client sent for each frame; it is checked
            // against the server's truth after each case.
            Map<GameKey, Map<Integer, Long>> sent = new ConcurrentHashMap<>();
            // OR of every button word sent per game, so a press stays visible after release: words
            // 0, then 8, then 0 merge to 8.
            Map<GameKey, Integer> startSent = new ConcurrentHashMap<>();
            Consumer<byte[]> out = PacketDistributor.toServer;
            // The replacement must call out, or the server would receive nothing. It is installed
            // before any case runs, so the first packets are captured too.
            PacketDistributor.toServer = bytes -> {
                var p = NetworkRegistry.decode(bytes, PacketFlow.SERVERBOUND);
                if (p instanceof ChecksumPayload c) sent.computeIfAbsent(c.game(), k -> new ConcurrentHashMap<>()).put(c.frame(), c.checksum());
                if (p instanceof InputFramesPayload in) for (int b : in.buttons()) startSent.merge(in.game(), b, (x, y) -> x | y);
                out.accept(bytes);
            };
            // Burned once and copied for each handheld case, so each case gets its own stack.
            var gb = s.burn(GameBoyTestRom.build(), "GB");
            List<Case> cases = List.of(
                    new Case("pixelon", Start.GREEN, 256, 224, t -> t.play(CartridgeBlocks.CONSOLE_8BIT.get(), 0, t.burn(nesRom(), "NES"), CartridgeItems.CONTROLLER_8BIT.get())),
                    new Case("super_pixelon", Start.GREEN, 256, 224, t -> t.play(CartridgeBlocks.CONSOLE_16BIT.get(), 100, t.burn(SnesTestRom.build(), "SNES"), CartridgeItems.CONTROLLER_16BIT.get())),
                    new Case("vortex_drive", Start.MOVES, 320, 224, t -> t.play(CartridgeBlocks.CONSOLE_VORTEX.get(), 200, t.burn(GenesisTestRom.build(), "MD"), CartridgeItems.CONTROLLER_VORTEX.get())),
                    new Case("pixelon_64", Start.MOVES, 320, 240, t -> t.play(CartridgeBlocks.CONSOLE_64.get(), 300, t.burn(n64Rom(), "N64"), CartridgeItems.CONTROLLER_64.get())),
                    new Case("pocketron_adapter", Start.DARK, 160, 144, t -> t.play(CartridgeBlocks.CONSOLE_16BIT.get(), 400, PlaySetup.adapter(gb.copy()), CartridgeItems.CONTROLLER_16BIT.get())),
                    new Case("pocketron", Start.DARK, 160, 144, t -> t.playInHand(CartridgeItems.POCKETRON.get(), gb.copy())),
                    new Case("pocketron_color", Start.GREEN, 160, 144, t -> t.playInHand(CartridgeItems.POCKETRON_COLOR.get(), gb.copy())),
                    new Case("pocketron_advance", Start.GREEN, 240, 160, t -> t.playInHand(CartridgeItems.POCKETRON_ADVANCE.get(), t.burn(GameBoyAdvanceTestRom.build(), "GBA"))));
            for (Case c : cases) {
                ConsoleView view = c.play.apply(s);
                // From the first STARTING in s.seen to its end, the view must have passed through
                // exactly STARTING and then PLAYING.
                assertEquals(List.of(ConsoleView.State.STARTING, ConsoleView.State.PLAYING), s.seen.subList(s.seen.indexOf(ConsoleView.State.STARTING), s.seen.size()), c.name);
                assertTrue(PlayMode.isPlaying(view.key), c.name + " in play mode");
                // Twenty ticks let frames arrive before the picture is sampled.
                s.tick(20);
                GlStateManager.Image before = s.picture();
                assertEquals(List.of(c.width, c.height), List.of(before.width(), before.height()), c.name + " frame size");
                int[] first = s.rgb(0.5, 0.5);
                // Sum of the centre pixel's channels, 0 to 765. A DARK case needs more than 500
                // now and must later fall by more than 300, for example from 600 to below 300.
                int light = first[0] + first[1] + first[2];
                if (c.start == Start.GREEN) assertTrue(isRed(first), c.name + " red: " + Arrays.toString(first));
                if (c.start == Start.DARK) assertTrue(light > 500, c.name + " light: " + Arrays.toString(first));
                // Enter is pressed as Start; scancode 28 is passed along with the key code.
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_PRESS);
                // For MOVES the supplier is never true, so tickUntil runs its full 300 ticks and
                // must return false; this only gives the picture time to change. GREEN and DARK
                // cases must change within 5000.
                BooleanSupplier changed = switch (c.start) {
                    case GREEN -> () -> isGreen(s.rgb(0.5, 0.5));
                    case DARK -> () -> Arrays.stream(s.rgb(0.5, 0.5)).sum() < light - 300;
                    case MOVES -> () -> false;
                };
                assertEquals(c.start != Start.MOVES, s.tickUntil(changed, c.start == Start.MOVES ? 300 : 5000), c.name + " after Start: " + Arrays.toString(s.rgb(0.5, 0.5)));
                GlStateManager.Image held = s.picture();
                // The frame taken after Start must differ from the one taken 20 ticks in.
                assertFalse(Arrays.equals(before.rgba(), held.rgba()), c.name + " picture moves");
                assertNotEquals(0, startSent.getOrDefault(view.key, 0), c.name + " Start sent");
                // Released so the next case starts with no key held.
                PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 28, GLFW.GLFW_RELEASE);
                png(held, dir.resolve(c.name + ".png"));

                // At least two server checksums, so the comparison below covers more than one
                // frame.
                assertTrue(s.tickUntil(() -> serverChecksums(view.key).size() >= 2, 5000), c.name + " checksums on the server");
                Map<Integer, Long> truth = serverChecksums(view.key);
                // Each frame the server took as truth must carry the same checksum the client
                // sent; frames the client sent but the server does not hold are not checked.
                truth.forEach((frame, sum) -> assertEquals(sum, sent.get(view.key).get(frame), c.name + " checksum at " + frame));

                // After the cartridge is pulled, the view must reach BLACK, must have passed
                // through GLITCH on the way, and must hold no picture.
                s.pull();
                assertTrue(s.tickUntil(() -> view.state() == ConsoleView.State.BLACK, 3000), c.name + " black");
                assertTrue(s.seen.contains(ConsoleView.State.GLITCH), c.name + " glitched: " + s.seen);
                assertNull(view.picture(), c.name + " shows nothing");
            }
            System.out.println("frames written to " + dir);
        }
    }

    static boolean isRed(int[] rgb) {
        // A null sample, meaning no picture, counts as not red; red must be above 150 and green
        // and blue below 100.
        return rgb != null && rgb[0] > 150 && rgb[1] < 100 && rgb[2] < 100;
    }

    static boolean isGreen(int[] rgb) {
        // Looser on the other channels than isRed: red and blue may reach 119.
        return rgb != null && rgb[1] > 150 && rgb[0] < 120 && rgb[2] < 120;
    }

    /** The checksums the server's session for {@code game} took as the truth, by frame. */
    @SuppressWarnings("unchecked")
    static Map<Integer, Long> serverChecksums(GameKey game) {
        // Reads NetSessions' static SESSIONS map by reflection, then each session's key and truth
        // fields. The result is a copy, so it does not change while the session adds frames. An
        // empty map means no session matched yet, which keeps the tickUntil above waiting.
        try {
            Field sessions = NetSessions.class.getDeclaredField("SESSIONS");
            sessions.setAccessible(true);
            for (Object session : ((Map<?, ?>) sessions.get(null)).values()) {
                Field key = session.getClass().getDeclaredField("key"), truth = session.getClass().getDeclaredField("truth");
                key.setAccessible(true);
                truth.setAccessible(true);
                if (game.equals(key.get(session))) return Map.copyOf((Map<Integer, Long>) truth.get(session));
            }
            return Map.of();
        } catch (ReflectiveOperationException e) {
            // A missing field or blocked access fails the test instead of reading as "no
            // checksums".
            throw new AssertionError(e);
        }
    }

    static void png(GlStateManager.Image img, Path file) throws Exception {
        // TYPE_INT_RGB drops alpha. Pixel i is read from bytes 4i to 4i+2 in row-major order: at
        // width 256, i = 300 lands at (44, 1) and reads bytes 1200 to 1202.
        BufferedImage out = new BufferedImage(img.width(), img.height(), BufferedImage.TYPE_INT_RGB);
        byte[] p = img.rgba();
        for (int i = 0; i < img.width() * img.height(); i++)
            out.setRGB(i % img.width(), i / img.width(), (p[i * 4] & 0xFF) << 16 | (p[i * 4 + 1] & 0xFF) << 8 | p[i * 4 + 2] & 0xFF);
        ImageIO.write(out, "png", file.toFile());
    }
}
