/*
 * Checks three rules of a held handheld's menu: how Shift-clicks sort items, that the held item is
 * locked, and that repeated results still reach the screen. The player holds a Pocketron Color in
 * hotbar 0 and has a link cable, a memory card, a gba cartridge and a gbc cartridge in inventory
 * slots 9 to 12. Hands.openHeldMenu opens the menu, and Shift-clicks send those four stacks toward
 * the handheld's three slots. Then it tries to pick up or swap the held stack and sends the same
 * load request twice. Last, it removes the handheld and expects the client screen to close.
 */
package com.torrivio.cartridge.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.Hands;
import com.torrivio.cartridge.client.ConsoleScreen;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;

import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The handheld menu's rules: shift-click sorts into the three slots, the held handheld is locked, results repeat. */
class HeldItemMenuTest {
    @Test
    void shiftClickSortsLocksTheHeldSlotAndRepeatsResults() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "held-menu", "Player");
        try {
            ServerPlayer player = game.player();
            player.getInventory().setItem(0, new ItemStack(CartridgeItems.POCKETRON_COLOR.get()));
            player.getInventory().setItem(9, new ItemStack(CartridgeItems.LINK_CABLE.get()));
            player.getInventory().setItem(10, new ItemStack(CartridgeItems.MEMORY_CARD.get()));
            player.getInventory().setItem(11, CartridgeItem.create(new CartridgeContents("gba", "f".repeat(40), "A", UUID.randomUUID())));
            player.getInventory().setItem(12, CartridgeItem.create(new CartridgeContents("gbc", "f".repeat(40), "C", UUID.randomUUID())));
            ConsoleScreen screen = Hands.openHeldMenu(game);
            ConsoleMenu menu = screen.getMenu();

            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
            try {
                // After the handheld's three slots (0 to 2), menu slot 3 is inventory 9, so slots
                // 3 to 6 cover inventory 9 to 12.
                for (int slot = 3; slot <= 6; slot++) {
                    var s = menu.getSlot(slot);
                    screen.mouseClicked((screen.width - 176) / 2 + s.x + 8, (screen.height - 204) / 2 + s.y + 8, 0);
                }
            } finally {
                // Shift is released in the finally so it stays down only for these four clicks,
                // even if one of them throws.
                InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
            }
            ItemStack color = player.getMainHandItem();
            // The gbc game goes into the game slot, the card into slot 1 and the cable into slot
            // 2.
            assertEquals("C", HandheldItem.game(color).title());
            assertTrue(HandheldItem.slot(color, 1).is(CartridgeItems.MEMORY_CARD.get()));
            assertTrue(HandheldItem.slot(color, 2).is(CartridgeItems.LINK_CABLE.get()));
            // The gba cartridge is still in inventory 11, under its title "A".
            assertEquals("A", player.getInventory().getItem(11).getHoverName().getString());   // a gba game does not fit

            // the held handheld (hotbar 0, menu slot 3 + 27) can be neither picked up nor swapped to a number key
            game.client.gameMode.handleInventoryMouseClick(menu.containerId, 30, 0, ClickType.PICKUP, game.client.player);
            // A SWAP on menu slot 4 (inventory 10, emptied by the Shift-clicks) with button 0
            // would trade that slot with hotbar 0.
            game.client.gameMode.handleInventoryMouseClick(menu.containerId, 4, 0, ClickType.SWAP, game.client.player);
            assertTrue(player.containerMenu.getCarried().isEmpty());
            // The == check asks for the very same stack object in hotbar 0, and inventory 10 must
            // still be empty. Together they show that neither the pickup nor the swap moved
            // anything.
            assertTrue(player.getInventory().getItem(0) == color && player.getInventory().getItem(10).isEmpty());

            // the same refusal twice still reaches the screen
            game.client.gameMode.handleInventoryButtonClick(menu.containerId, ConsoleMenu.BUTTON_LOAD_CARD);
            game.tick(1);
            // Keeps the whole result value. The low four bits hold the result code, so two equal
            // refusals must still differ in the remaining bits for the client to see a change.
            int first = menu.result();
            game.client.gameMode.handleInventoryButtonClick(menu.containerId, ConsoleMenu.BUTTON_LOAD_CARD);
            game.tick(1);
            assertEquals(ConsoleMenu.RESULT_NO_GAME, menu.result() & 0xF);
            assertNotEquals(first, menu.result());

            // the menu closes once the handheld is gone from its slot
            player.getInventory().setItem(0, ItemStack.EMPTY);
            // One tick lets the server see the empty hotbar slot and close the menu on both sides.
            game.tick(1);
            assertNull(game.client.screen);
        } finally {
            game.stop();
        }
    }
}
