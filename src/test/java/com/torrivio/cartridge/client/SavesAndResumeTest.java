package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.emu.States;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.HandheldState;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.net.SessionSyncPayload;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.ResumeStore;
import com.torrivio.cartridge.rom.GameBoyAdvanceTestRom;
import com.torrivio.cartridge.rom.GameBoyTestRom;
import com.torrivio.cartridge.rom.SnesTestRom;
import com.torrivio.cartridge.save.SaveStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J19: battery saves per cart, memory cards through the console screen, and the resume file. */
class SavesAndResumeTest {

    static Path modDir(PlaySetup s) {
        // This is the same folder burn() stores ROMs in.
        return s.game.server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod");
    }

    static UUID cartId(ItemStack cart) {
        return CartridgeComponents.CARTRIDGE.get(cart).cartId();
    }

    /**
     * Returns the first index of part in in, or -1; an empty part matches at 0.
     */
    static int indexOf(byte[] in, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            for (int k = 0; k < part.length; k++) if (in[i + k] != part[k]) continue outer;
            return i;
        }
        return -1;
    }

    @Test
    void batterySavesComeBackAndAHandheldPutAwayResumes() throws Exception {
        try (PlaySetup s = PlaySetup.start("j19-handheld")) {
            SaveStore store = new SaveStore(modDir(s));
            // A Game Boy game with a stored save (as the Writer imports it): the save is in the game at boot.
            ItemStack gb = s.burn(GameBoyTestRom.withBattery(), "Battery");
            byte[] save = new byte[8192];
            // The seed is fixed, so every run writes the same 8192 bytes.
            new Random(19).nextBytes(save);
            store.writeSram(cartId(gb), save);
            s.playInHand(CartridgeItems.POCKETRON.get(), gb);
            // The copy outlives the hand being emptied and keeps the state's id.
            ItemStack handheld = s.game.player().getMainHandItem().copy();
            HandheldState state = HandheldItem.state(handheld);

            // Put away, it leaves range: the resume file is written, and the game in it holds the save.
            s.game.player().getInventory().setItem(9, handheld);
            s.hold(ItemStack.EMPTY);
            Path file = ResumeStore.handheldFile(modDir(s), state.id());
            // The file is read back only for this boot id and cart id.
            assertTrue(s.tickUntil(() -> ResumeStore.read(file, state.bootId(), cartId(gb)).isPresent(), 10_000));
            ResumeStore.Resume resume = ResumeStore.read(file, state.bootId(), cartId(gb)).orElseThrow();
            assertTrue(indexOf(resume.state(), save) >= 0, "the stored save came back into the game");
            s.tick(3);

            // Taken out again, the next session starts from the resume file.
            List<Object> received = received(s);
            // Emptying slot 9 first keeps the player from carrying two copies.
            s.game.player().getInventory().setItem(9, ItemStack.EMPTY);
            s.hold(handheld);
            s.awaitPlaying();
            assertStartsFrom(resume, received, GameKey.handheld(state.id()));

            // A game that writes its save uploads it once it settles, stored for its cart; the next boot of that
            // cart (here in another Pocketron Advance) starts with the stored save.
            ItemStack gba = s.burn(GameBoyAdvanceTestRom.build(), "Advance");
            s.playInHand(CartridgeItems.POCKETRON_ADVANCE.get(), gba);
            // Waits for the game's own upload, shown by its first byte.
            assertTrue(s.tickUntil(() -> store.readSram(cartId(gba)).map(b -> b[0] == 0x5A).orElse(false), 15_000));
            byte[] stored = store.readSram(cartId(gba)).orElseThrow();
            // Clearing byte 0 and setting byte 1 marks the stored copy: 0x5A back in byte 0 means
            // a fresh upload, and 0x77 kept in byte 1 means the boot started from the stored save.
            stored[0] = 0;
            stored[1] = 0x77;
            store.writeSram(cartId(gba), stored);
            s.playInHand(CartridgeItems.POCKETRON_ADVANCE.get(), gba);
            assertTrue(s.tickUntil(() -> store.readSram(cartId(gba)).map(b -> b[0] == 0x5A && b[1] == 0x77).orElse(false), 15_000));
        }
    }

    /** What the server sends the player from now on (the client still gets it). */
    static List<Object> received(PlaySetup s) {
        List<Object> received = new CopyOnWriteArrayList<>();
        // Every message is recorded and still forwarded, so the client keeps working.
        s.game.player().connection.setClient(m -> {
            received.add(m);
            s.mc.getConnection().receive(m);
        });
        return received;
    }

    /** The game's session was synced from the resume point. */
    static void assertStartsFrom(ResumeStore.Resume resume, List<Object> received, GameKey game) {
        // Takes the first sync for this game's key; its base frame and total must match the
        // resume's frame and state length.
        SessionSyncPayload sync = received.stream().filter(m -> m instanceof SessionSyncPayload p
                && p.game().equals(game)).map(SessionSyncPayload.class::cast).findFirst().orElseThrow();
        assertEquals(List.of(resume.frame(), resume.state().length), List.of(sync.baseFrame(), sync.total()));
    }

    @Test
    void aReopenedWorldKeepsItsConsoleAndResumesTheGame() throws Exception {
        // These are declared outside the try so the reopened world can check them.
        ItemStack cart;
        ResumeStore.Resume resume;
        BlockPos at, tv;
        try (PlaySetup s = PlaySetup.start("j19-reopen")) {
            cart = s.burn(SnesTestRom.build(), "Reopen");
            s.play(CartridgeBlocks.CONSOLE_16BIT.get(), 0, cart, CartridgeItems.CONTROLLER_16BIT.get());
            at = s.console;
            tv = s.tv;
            // Out of the TV's range (not yet of the server's reach), the game goes to its resume file.
            s.mc.player.setPos(1.5, 64, -50);
            var dim = s.game.level().dimension().location();
            // A console's resume file is keyed by dimension and block position.
            Path file = ResumeStore.file(modDir(s), dim.getNamespace(), dim.getPath(), at.getX(), at.getY(), at.getZ());
            int boot = s.entity().bootId();
            assertTrue(s.tickUntil(() -> ResumeStore.read(file, boot, cartId(cart)).isPresent(), 10_000));
            resume = ResumeStore.read(file, boot, cartId(cart)).orElseThrow();
        }
        // The world stopped and reopened: the console still has its cart, TV and pad, and is on; back in range,
        // its game starts from the resume file.
        try (PlaySetup s = PlaySetup.start("j19-reopen")) {
            // The reopened world is not placed again, so these fields point entity() and view() at
            // the saved console.
            s.console = at;
            s.tv = tv;
            ConsoleBlockEntity console = s.entity();
            assertEquals(List.of(cartId(cart), List.of(s.tv), CartridgeItems.CONTROLLER_16BIT.get(), true),
                    List.of(cartId(console.cartridge()), console.tvs(), console.padItem(0).getItem(), console.powered()));
            List<Object> received = received(s);
            // The player moves back in front of the console, within the TV's range.
            s.mc.player.setPos(1.5, 64, -2.5);
            s.awaitPlaying();
            assertStartsFrom(resume, received, GameKey.console(s.console));
        }
    }

    /** Clicks a button of the open console screen, as the mouse does. */
    static void press(PlaySetup s, String text) {
        Button b = s.mc.screen.children().stream().filter(w -> w instanceof Button x && x.getMessage().getString().equals(text))
                .map(Button.class::cast).findFirst().orElseThrow();
        // A disabled button ignores the click, so it is asserted active first.
        assertTrue(b.active, text);
        // Clicks one pixel inside the button with the left mouse button.
        s.mc.screen.mouseClicked(b.getX() + 1, b.getY() + 1, 0);
    }

    /** Opens the console's screen, puts a blank memory card in, and closes it again. */
    static void insertCard(PlaySetup s) {
        // Slot 9 is in the main inventory, where the menu can reach it.
        s.game.player().getInventory().setItem(9, new ItemStack(CartridgeItems.MEMORY_CARD.get()));
        s.click(ConsolePart.BODY);
        ConsoleScreen screen = (ConsoleScreen) s.mc.screen;
        // Two left clicks pick the card up at menu slot 2 and put it down in slot 1.
        for (int slot : new int[] {2, 1}) {
            var at = screen.getMenu().getSlot(slot);
            // The 176 × 204 GUI is centred, and +8 lands mid-slot; on an 854-wide screen the left
            // edge is 339.
            screen.mouseClicked((screen.width - 176) / 2 + at.x + 8, (screen.height - 204) / 2 + at.y + 8, 0);
        }
        screen.onClose();
        s.tick(1);
    }

    /** Presses a card button on the console's screen, waits for its result, then closes the screen. */
    static void card(PlaySetup s, int result, String... buttons) {
        s.click(ConsolePart.BODY);
        s.tick(2);
        for (String b : buttons) press(s, b);
        ConsoleMenu menu = ((ConsoleScreen) s.mc.screen).getMenu();
        // Only the low four bits hold the result code.
        assertTrue(s.tickUntil(() -> (menu.result() & 0xF) == result, 10_000), "result " + (menu.result() & 0xF));
        s.mc.screen.onClose();
        s.tick(1);
    }

    /** The emulated frame a Pixelon 64 card was saved at: the stand-in core's frame counter, after inflating. */
    static int n64Frame(SaveStore store, ConsoleBlockEntity console) throws Exception {
        byte[] deflated = store.readCard(CartridgeComponents.MEMORY_CARD.get(console.memoryCard()).cardId()).orElseThrow().state();
        byte[] state = States.inflate(deflated);
        // The stored state must be smaller than the inflated one.
        assertTrue(deflated.length < state.length);
        // The frame counter is read as a little-endian int at byte 16.
        return ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getInt(16);
    }

    /** Whether the middle of the picture is mostly red (channel 0) or green (1). */
    static boolean shows(PlaySetup s, int channel) {
        int[] c = s.rgb(0.5, 0.5);
        // 1 - channel picks the other of red and green; blue is not checked.
        return c != null && c[channel] > 150 && c[1 - channel] < 100;
    }

    @Test
    void memoryCardSaveThenLoadRestoresTheGame() throws Exception {
        Path file;
        int boot;
        UUID cartId;
        try (PlaySetup s = PlaySetup.start("j19-card")) {
            s.play(CartridgeBlocks.CONSOLE_16BIT.get(), 0, s.burn(SnesTestRom.build(), "Card"), CartridgeItems.CONTROLLER_16BIT.get());
            insertCard(s);
            assertTrue(s.tickUntil(() -> shows(s, 0), 5000), "red before Start");
            card(s, ConsoleMenu.RESULT_SAVED, "Save");
            // Enter stays held as Start until it is released.
            PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_PRESS);
            assertTrue(s.tickUntil(() -> shows(s, 1), 5000), "green once Start is held");
            PlayMode.onKey(GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_RELEASE);
            // Loading the card saved while red must bring the red screen back.
            card(s, ConsoleMenu.RESULT_LOADED, "Load");
            assertTrue(s.tickUntil(() -> shows(s, 0), 5000), "the card brought back the red screen");

            // The Pixelon 64's states are deflated on the card and inflated to load.
            SaveStore store = new SaveStore(modDir(s));
            // The ROM is 1 MiB of seeded random bytes.
            byte[] n64 = new byte[1 << 20];
            new Random(64).nextBytes(n64);
            // ByteBuffer writes big-endian, so the constant's bytes lead the file in that order;
            // burn() needs a header that RomFormats recognizes.
            ByteBuffer.wrap(n64).putInt(0x80371240);
            ItemStack cart = s.burn(n64, "Card 64");
            // At x 8, this console is clear of the first console at 0 and its TV at 2.
            s.play(CartridgeBlocks.CONSOLE_64.get(), 8, cart, CartridgeItems.CONTROLLER_64.get());
            insertCard(s);
            card(s, ConsoleMenu.RESULT_SAVED, "Save");
            int saved = n64Frame(store, s.entity());
            s.tick(150);
            card(s, ConsoleMenu.RESULT_LOADED, "Load");
            s.tick(30);
            // The card already holds a save, so "Overwrite?" confirms it.
            card(s, ConsoleMenu.RESULT_SAVED, "Save", "Overwrite?");
            int again = n64Frame(store, s.entity());
            // Without the load, the gap would include the 150 rounds run after the first save.
            assertTrue(again - saved < 60, "loaded at frame " + saved + ", saved again at " + again);

            // Saving wrote the resume file too; stopping the server keeps it for the next start.
            var dim = s.game.level().dimension().location();
            // This is the second console's position.
            file = ResumeStore.file(modDir(s), dim.getNamespace(), dim.getPath(), 8, 64, 0);
            boot = s.entity().bootId();
            cartId = cartId(cart);
        }
        // Checked after close, so the file outlives the stopped server.
        assertTrue(ResumeStore.read(file, boot, cartId).isPresent());
    }
}
