/*
 * Drives the Cartridge Writer screen through WriterDesk against an integrated server to check the
 * rules behind uploads: how many chunk bytes go out before acknowledgements, refusals for size,
 * format, order and BIOS, and the gates for quota and permission. Each test puts a blank into the
 * writer, drops files or sends upload payloads directly, and then checks the screen's status text,
 * the payloads recorded in desk.sent and the files in the world's store. Server settings that a
 * test changes are set back after it.
 */
package com.torrivio.cartridge.client;

import static com.torrivio.cartridge.client.WriterDesk.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.config.ServerSettings;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.net.RomUploadCancelPayload;
import com.torrivio.cartridge.net.RomUploadChunkPayload;
import com.torrivio.cartridge.net.RomUploadStartPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.RomFormats;

import java.nio.file.Files;
import java.util.Random;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The rules under the Writer's uploads: the acknowledgement window, the server's refusals, quota and permission. */
class WriterRulesTest {
    private static final String W = "cartridge_mod.writer.";
    /**
     * WINDOW is 524288 bytes and CHUNK is 24576. The client may send past the window, but by less
     * than one chunk.
     */
    private static final int WINDOW = 512 * 1024, CHUNK = 24576;

    @AfterEach
    void defaults() {
        // Copies the four fields the tests change from a freshly built ServerSettings, so a limit
        // set in one test does not carry over into the next.
        ServerSettings s = CartridgeConfig.server(), d = new ServerSettings();
        s.maxRomSizeMegabytes = d.maxRomSizeMegabytes;
        s.romStorageQuotaMegabytes = d.romStorageQuotaMegabytes;
        s.uploadPermissionLevel = d.uploadPermissionLevel;
        s.validateRomHeaders = d.validateRomHeaders;
    }

    /** An iNES file of {@code size} bytes, its contents set by {@code seed}. */
    static byte[] nes(int size, int seed) {
        byte[] rom = new byte[size];
        new Random(seed).nextBytes(rom);
        // Overwrites the start with the iNES magic "NES" 0x1A followed by the header's bank
        // counts, 2 PRG and 1 CHR. The rest of the file stays random, so each seed gives a
        // different SHA-1.
        System.arraycopy(new byte[] {'N', 'E', 'S', 0x1A, 2, 1}, 0, rom, 0, 6);
        return rom;
    }

    private static WriterDesk withBlanks(String world, int n) {
        WriterDesk desk = new WriterDesk(world, n);
        // The player carries n blanks, and the first one is shift-clicked into the writer.
        desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
        return desk;
    }

    /** Drops the file, waits for it to be read and clicks Burn. */
    private static void burn(WriterDesk desk, String name, byte[] data) throws Exception {
        desk.drop(desk.file(name, data));
        desk.until(() -> desk.button(W + "burn").active, "the file read");
        desk.press(W + "burn");
    }

    private static int chunkBytes(WriterDesk desk) {
        // The total payload bytes of every chunk the client has sent so far.
        return desk.sent.stream().filter(p -> p instanceof RomUploadChunkPayload)
                .mapToInt(p -> ((RomUploadChunkPayload) p).data().length).sum();
    }

    @Test
    void uploadRunsInAWindowAndClosingCancels() throws Exception {
        try (WriterDesk desk = withBlanks("window", 1)) {
            // 1536 KiB is 1572864 bytes, three windows, so the upload cannot finish inside the
            // steps below.
            byte[] rom = nes(1536 * 1024, 1);
            desk.drop(desk.file("Big.nes", rom));
            desk.until(() -> desk.button(W + "burn").active, "the file read");
            // click, not press, so no tick runs yet and the server and client can be stepped
            // separately.
            desk.click(W + "burn");
            desk.game.server.tickServer();   // the server says go
            desk.mc.runTick();               // the client fills the window
            int first = chunkBytes(desk);
            // With WINDOW 524288 and CHUNK 24576, the first burst must lie between 524288 and
            // 548863 bytes.
            assertTrue(first >= WINDOW && first < WINDOW + CHUNK, "window " + first);
            desk.mc.runTick();               // nothing acknowledged: nothing more goes out
            assertEquals(first, chunkBytes(desk));
            desk.game.tick(1);               // acknowledgements come back and move the window on
            assertTrue(chunkBytes(desk) > first);
            assertTrue(desk.screen().uploading());
            CartridgeWriterBlockEntity writer = (CartridgeWriterBlockEntity) desk.game.level().getBlockEntity(WriterDesk.AT);
            assertTrue(writer.busy());

            // Escape mid-upload: the screen closes and the server drops the upload.
            desk.mc.keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_ESCAPE, 9, GLFW.GLFW_PRESS, 0);
            // The ticks carry the close to the server and its cancel back, so the writer is no
            // longer busy and its blank stays unburned.
            desk.game.tick(3);
            assertTrue(desk.sent.stream().anyMatch(p -> p instanceof RomUploadCancelPayload));
            assertFalse(writer.busy());
            assertTrue(CartridgeWriterBlockEntity.isBlank(writer.getItem(CartridgeWriterBlockEntity.MAIN)));
            assertFalse(Files.exists(desk.world().resolve("roms").resolve(RomCache.sha1(rom))));
        }
    }

    @Test
    void refusesTooBigUnknownAndBrokenUploads() throws Exception {
        try (WriterDesk desk = withBlanks("refusals", 1)) {
            // Too big, by the limit the server sends: the screen refuses to read it, the server to take it.
            CartridgeConfig.server().maxRomSizeMegabytes = 1;
            // broadcastSettings runs on the server's thread, and the two ticks deliver the new
            // limit to the client before the drop.
            desk.game.server.execute(() -> CartridgeNetwork.broadcastSettings(desk.game.server));
            desk.game.tick(2);
            desk.drop(desk.file("Big.nes", nes(1536 * 1024, 2)));
            desk.untilStatus(text(W + "error.read", text(W + "error.too_big", "1")));
            // Bypasses the screen and claims 2 << 20 = 2097152 bytes against the 1 MiB limit, with
            // a made-up 40-character hash, so the refusal has to come from the server.
            Services.NETWORK.sendToServer(new RomUploadStartPayload(0, "nes", "Big.nes", "", 2 << 20, "ab".repeat(20)));
            desk.untilStatus(text(W + "error.too_big", "1"));

            // Unrecognised bytes are refused while headers are validated, and burn as named when they are not.
            byte[] junk = new byte[40960];
            // 40960 random bytes with no known header.
            new Random(3).nextBytes(junk);
            burn(desk, "junk.nes", junk);
            desk.untilStatus(text(W + "error.format"));
            assertFalse(Files.exists(desk.world().resolve("roms").resolve(RomCache.sha1(junk))));
            // With validation off, the same file burns, titled from its file name.
            CartridgeConfig.server().validateRomHeaders = false;
            desk.press(W + "burn");
            desk.untilStatus(text(W + "burned", "junk"));

            // A chunk out of order breaks the transfer.
            desk.shiftClick(0);
            desk.game.player().getInventory().add(new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
            desk.game.tick(2);
            desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
            byte[] rom = nes(CHUNK * 2, 4);
            Services.NETWORK.sendToServer(new RomUploadStartPayload(0, "nes", "x.nes", "", rom.length, RomCache.sha1(rom)));
            // The only chunk sent carries CHUNK, not 0, in its first field, so the transfer is out
            // of order.
            Services.NETWORK.sendToServer(new RomUploadChunkPayload(CHUNK, new byte[CHUNK]));
            desk.untilStatus(text(W + "error.transfer"));
        }
    }

    @Test
    void diskGamesAskForTheBiosAndAWrongOneIsRefused() throws Exception {
        try (WriterDesk desk = withBlanks("bios", 1)) {
            byte[] disk = new byte[65500];
            // The "FDS" 0x1A magic at the start of a disk image with no data after it, enough for
            // the screen to ask for the BIOS.
            System.arraycopy(new byte[] {'F', 'D', 'S', 0x1A, 1}, 0, disk, 0, 5);
            burn(desk, "Disk Game.fds", disk);
            desk.untilStatus(text(W + "need_bios"));
            assertTrue(desk.screen().needsBios());
            // The chooser now asks for the BIOS, and a file dropped goes to it.
            desk.button(W + "choose_bios");
            // Zero bytes of the right size: the screen refuses them as the wrong BIOS before any
            // BIOS upload, kind 1, is sent.
            desk.drop(desk.file("disksys.rom", new byte[RomFormats.FDS_BIOS.size()]));
            desk.untilStatus(text(W + "error.wrong_bios"));
            assertFalse(desk.sent.stream().anyMatch(p -> p instanceof RomUploadStartPayload s && s.kind() == 1));
            // The server checks too: a BIOS it does not know is refused.
            Services.NETWORK.sendToServer(new RomUploadStartPayload(1, "fds", "disksys.rom", "", 8192, "cd".repeat(20)));
            // The burn already drew one reply, so a second reply is the answer to this start.
            desk.until(() -> desk.replies.size() == 2, "the server's answer");
            assertEquals(4, desk.replies.get(1).state());
            assertEquals(text(W + "error.wrong_bios"), desk.replies.get(1).message().getString());
            assertTrue(desk.screen().needsBios());
            assertFalse(Files.exists(desk.world().resolve("bios").resolve("disksys.rom")));
        }
    }

    @Test
    void quotaAndPermissionLevelGateUploads() throws Exception {
        try (WriterDesk desk = withBlanks("gates", 2)) {
            // The player is not an operator yet, so level 2 blocks the first burn until op is
            // granted.
            CartridgeConfig.server().uploadPermissionLevel = 2;
            burn(desk, "Game.gb", GameBoyTestRom.build());
            desk.untilStatus(text(W + "error.permission"));
            desk.game.server.getPlayerList().op(desk.game.player().getGameProfile());
            desk.press(W + "burn");
            desk.untilStatus(text(W + "burned", "Game"));

            // The store holds 32 KiB now; a 1 MiB quota takes a 900 KiB game but not a second one.
            CartridgeConfig.server().romStorageQuotaMegabytes = 1;
            desk.shiftClick(0);
            desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
            burn(desk, "Huge.nes", nes(900 * 1024, 5));
            desk.untilStatus(text(W + "burned", "Huge"));
            desk.shiftClick(0);
            // Both blanks are burned by now, so another one is needed for the third game.
            desk.game.player().getInventory().add(new ItemStack(CartridgeItems.BLANK_CARTRIDGE.get()));
            desk.game.tick(2);
            desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
            burn(desk, "More.nes", nes(100 * 1024, 6));
            desk.untilStatus(text(W + "error.full"));
        }
    }
}
