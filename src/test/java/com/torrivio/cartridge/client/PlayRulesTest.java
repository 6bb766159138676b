package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.rom.GameBoyTestRom;

import org.junit.jupiter.api.Test;

/** The rules a TV's or handheld's game rests on that the job tests don't take. */
class PlayRulesTest {
    @Test
    void watchingRebootingAndPuttingAway() {
        try (PlaySetup s = PlaySetup.start("play-rules")) {
            // No pad taken: the client watches the game all the same.
            s.place(CartridgeBlocks.CONSOLE_8BIT.get(), 0);
            s.insert(s.burn(PlayOnTvTest.nesRom(), "NES"));
            s.click(ConsolePart.POWER);
            ConsoleView view = s.awaitPlaying();
            // Powered with no pad taken, so play mode stays off while the game is still shown.
            assertFalse(PlayMode.active());
            s.tick(10);
            // Nothing pressed Start, so the picture stays red.
            assertTrue(PlayOnTvTest.isRed(s.rgb(0.5, 0.5)));

            // Power off stops the game and blanks the screen; power on boots it again under a new boot id.
            ConsoleInstance first = view.instance();
            int boot = s.entity().bootId();
            s.click(ConsolePart.POWER);
            // OFF and no picture right at the click, before any tick. The host stops only later.
            assertEquals(ConsoleView.State.OFF, view.state());
            assertNull(view.picture());
            assertTrue(s.tickUntil(() -> first.status() == ConsoleInstance.Status.STOPPED, 5000), "host stopped");
            s.click(ConsolePart.POWER);
            assertNotEquals(boot, s.entity().bootId());
            s.awaitPlaying();
            assertNotSame(first, view.instance());

            // A handheld put away is no longer watched: its game stops.
            s.playInHand(CartridgeItems.POCKETRON.get(), s.burn(GameBoyTestRom.build(), "GB"));
            ConsoleInstance inHand = s.instance();
            var stack = s.mc.player.getMainHandItem();
            // The next hotbar slot, wrapping 8 to 0, so the handheld leaves the main hand.
            s.mc.player.getInventory().selected = (s.mc.player.getInventory().selected + 1) % 9;
            s.tick(5);
            // Five ticks later the stack has no view. Its host then stops.
            assertNull(ClientConsoles.handheldView(stack));
            assertTrue(s.tickUntil(() -> inHand.status() == ConsoleInstance.Status.STOPPED, 5000), "handheld host stopped");
        }
    }
}
