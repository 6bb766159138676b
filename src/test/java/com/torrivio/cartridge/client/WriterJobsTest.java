package com.torrivio.cartridge.client;

import static com.torrivio.cartridge.client.WriterDesk.contents;
import static com.torrivio.cartridge.client.WriterDesk.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.emu.RomCache;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.net.RomUploadChunkPayload;
import com.torrivio.cartridge.net.SaveFilePayload;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.SnesTestRom;
import com.torrivio.cartridge.save.SaveServer;
import com.torrivio.cartridge.save.SaveStore;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J8 and J9: the Cartridge Writer's screen, as the player uses it, against the integrated server. */
class WriterJobsTest {
    /**
     * Prefix of the Writer's translation keys.
     */
    private static final String W = "cartridge_mod.writer.";

    @Test
    void burnCopyEraseAndRestore() throws Exception {
        try (WriterDesk desk = new WriterDesk("j8", 2)) {
            WriterScreen screen = desk.screen();
            // Putting a blank cartridge in the writer is what selects BURN mode.
            desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
            assertEquals(WriterScreen.Mode.BURN, screen.mode());

            // Burn: the game picked in the file dialog is read, then sent in chunks after the server's go-ahead.
            byte[] rom = GameBoyTestRom.build();
            String sha1 = RomCache.sha1(rom);
            // The expected title, "The Legend of Test", comes from this name: ", The" moves to the
            // front and the "(USA) [!]" tags are dropped.
            Path picked = desk.file("Legend of Test, The (USA) [!].gb", rom);
            screen.pickGame(picked);
            // Burn stays inactive until the picked file has been read.
            desk.until(() -> desk.button(W + "burn").active, "the file read");
            desk.press(W + "burn");
            desk.untilStatus(text(W + "burned", "The Legend of Test"));
            assertTrue(desk.sent.stream().anyMatch(p -> p instanceof RomUploadChunkPayload));
            assertArrayEquals(rom, Files.readAllBytes(desk.world().resolve("roms").resolve(sha1)));
            CartridgeContents burned = contents(screen.getMenu().main());
            assertEquals("gb_dual", burned.system()); // the test ROM runs on both Pocketrons
            assertEquals(sha1, burned.romSha1());
            assertEquals("The Legend of Test", burned.title());
            // The ROM list reached the client: the new ROM is known, any other is missing.
            assertFalse(RomAvailability.missing(sha1));
            assertTrue(RomAvailability.missing("0".repeat(40)));

            // Copy: the burned cart goes to SOURCE over a fresh blank; the copy has a new id and no save.
            SaveStore saves = SaveServer.store(desk.game.server);
            // The original cart gets a save so that the test can show the copy does not take it
            // over.
            saves.writeSram(burned.cartId(), new byte[] {1, 2, 3});
            desk.shiftClick(0);
            // The blank goes in first so it lands in MAIN; the burned cart then goes to SOURCE.
            // With MAIN empty, a burned cart lands in MAIN instead, as in the restore step.
            desk.shiftClick(CartridgeWriterBlockEntity::isBlank);
            desk.shiftClick(CartridgeWriterBlockEntity::isBurned);
            assertEquals(WriterScreen.Mode.COPY, screen.mode());
            desk.press(W + "copy");
            CartridgeContents copy = contents(screen.getMenu().main());
            assertEquals(sha1, copy.romSha1());
            assertEquals(burned.title(), copy.title());
            assertNotEquals(burned.cartId(), copy.cartId());
            assertTrue(saves.readSram(copy.cartId()).isEmpty());

            // Erase asks to confirm with a second click.
            desk.press(W + "erase");
            // The first Erase click only asks for confirmation; the cart is still burned.
            assertTrue(CartridgeWriterBlockEntity.isBurned(screen.getMenu().main()));
            desk.press(W + "erase_confirm");
            assertTrue(CartridgeWriterBlockEntity.isBlank(screen.getMenu().main()));
            assertEquals(text(W + "erased"), desk.status());

            // The server loses the ROM; the cart put back in MAIN asks to be restored from the same file only.
            Files.delete(desk.world().resolve("roms").resolve(sha1));
            // Clears slots 0 and 1 so that the burned original lands in MAIN.
            desk.shiftClick(0);
            desk.shiftClick(1);
            desk.shiftClick(CartridgeWriterBlockEntity::isBurned);
            desk.until(() -> screen.mode() == WriterScreen.Mode.RESTORE, "restore mode");
            // A SNES file is a different game, so its hash does not match the cart's.
            desk.drop(desk.file("other.sfc", SnesTestRom.build()));
            desk.untilStatus(text(W + "error.not_same_game"));
            desk.drop(picked);
            desk.untilStatus(text(W + "restored", "The Legend of Test"));
            assertArrayEquals(rom, Files.readAllBytes(desk.world().resolve("roms").resolve(sha1)));
            // Once the server has the ROM again, the cart counts as known, so the mode becomes
            // ERASE.
            assertEquals(WriterScreen.Mode.ERASE, screen.mode());
        }
    }

    @Test
    void importAndExportABatterySave() throws Exception {
        byte[] rom = GameBoyTestRom.withBattery();
        // The ROM is stored before the player joins, so this cart opens in ERASE mode rather than
        // RESTORE.
        try (WriterDesk desk = new WriterDesk("j9", 0, rom)) {
            ItemStack cart = WriterDesk.cart(rom, "gb_dual", "Saver");
            // Only a copy goes to the player; the original stack is kept to read the cart id.
            desk.game.player().getInventory().add(cart.copy());
            desk.game.tick(2);
            desk.shiftClick(CartridgeWriterBlockEntity::isBurned);
            assertEquals(WriterScreen.Mode.ERASE, desk.screen().mode());
            Path sram = desk.world().resolve("sram").resolve(contents(cart).cartId() + ".sav");

            // Import: the picked .sav travels in chunks and is stored for this cart.
            byte[] save = new byte[40000];
            // A fixed seed gives the same save bytes on every run.
            new Random(9).nextBytes(save);
            desk.picked("readSave", desk.file("Saver.sav", save));
            desk.untilStatus(text(W + "save.imported", "Saver"));
            assertArrayEquals(save, Files.readAllBytes(sram));

            // Empty and too big files are refused before anything is sent; the stored save stays.
            desk.picked("readSave", desk.file("empty.sav", new byte[0]));
            desk.untilStatus(text(W + "error.read", text(W + "save.empty_file")));
            // One byte over the limit is enough to be refused.
            desk.picked("readSave", desk.file("big.sav", new byte[SaveStore.MAX_SRAM + 1]));
            desk.untilStatus(text(W + "error.read", text(W + "save.too_big", 128)));
            assertArrayEquals(save, Files.readAllBytes(sram));

            // Export: the server sends the save back; the player picks where the save dialog writes it.
            Field dialogOpen = FilePicker.class.getDeclaredField("open");
            dialogOpen.setAccessible(true);
            Consumer<SaveFilePayload> handler = CartridgeNetwork.onSaveFile;
            SaveFilePayload[] reply = new SaveFilePayload[1];
            CartridgeNetwork.onSaveFile = p -> {
                reply[0] = p;
                handler.accept(p);
            };
            try {
                // click, not press: the flag must be set before any tick handles the server's
                // reply.
                desk.click(W + "save.export");
                dialogOpen.set(null, true); // no native dialog opens for the reply: the test picks the file
                desk.until(() -> reply[0] != null, "the exported save");
                assertEquals("Saver.sav", reply[0].fileName());
                Path out = desk.files.resolve("exported.sav");
                desk.picked("writeSave", out, reply[0].data());
                desk.untilStatus(text(W + "save.exported", "exported.sav"));
                assertArrayEquals(save, Files.readAllBytes(out));
            } finally {
                CartridgeNetwork.onSaveFile = handler;
                dialogOpen.set(null, false);
            }

            // A cart whose game the server lost (RESTORE) takes a save too.
            desk.shiftClick(0);
            // The server never stored a ROM whose bytes are the single byte 1, so this cart opens
            // in RESTORE mode.
            desk.game.player().getInventory().add(WriterDesk.cart(new byte[] {1}, "gb_dual", "Lost"));
            desk.game.tick(2);
            // contents() is null for stacks that are not cartridges, hence the check.
            desk.shiftClick(stack -> "Lost".equals(contents(stack) == null ? null : contents(stack).title()));
            assertEquals(WriterScreen.Mode.RESTORE, desk.screen().mode());
            desk.picked("readSave", desk.file("Lost.sav", save));
            desk.untilStatus(text(W + "save.imported", "Lost"));
        }
    }
}
