/*
 * Checks the client's inventory tooltips, with and without Shift, and the contents of the mod's
 * creative tab. Before the world starts, a 64-byte ROM is stored under the hex SHA-1 of its bytes
 * in the world's cartridge_mod folder. One cartridge refers to that hash and another refers to a
 * hash that was never stored. With the adapter screen open, `hover` draws a frame over one
 * inventory slot at a time, and `tail` keeps only the tooltip lines at the end of what was drawn.
 * The last part builds the creative tab by hand and checks which items it lists.
 */
package com.torrivio.cartridge.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.rom.RomStore;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J13: the tooltips the client draws over inventory slots, with and without shift, and the creative tab. */
class TooltipsTest {
    @AfterEach
    void releaseShift() {
        // The Shift state set through InputConstants outlives the test. Clearing it here keeps a
        // held Shift from leaking out when an assertion fails between the press and the end of the
        // test.
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
    }

    /** Hovers inventory slot {@code index} of the open adapter screen and draws a frame: the texts drawn. */
    private static List<String> hover(AbstractContainerScreen<?> screen, int index) {
        // Menu slot 0 is the adapter's own slot, so inventory index 9 maps to menu slot 1 (1 + 9 -
        // 9), 10 maps to 2, and so on.
        var slot = screen.getMenu().getSlot(1 + index - 9);
        GuiGraphics g = new GuiGraphics(screen.width, screen.height);
        // Puts the mouse inside the slot of a centred 176 by 204 panel, with a partial tick of 1.
        screen.render(g, (screen.width - 176) / 2 + slot.x + 8, (screen.height - 204) / 2 + slot.y + 8, 1);
        // The tooltip is drawn after the rest of the screen, so its lines come last in this list.
        return g.texts();
    }

    @Test
    void tooltipsAndCreativeTab() throws Exception {
        // The save path is worked out before the game starts, so the ROM is already in the world's
        // store when the world loads.
        Path world = ModBoot.boot().resolve("saves/j13");
        byte[] rom = new byte[64];
        // Forty hex characters, the same form as the romSha1 strings the other cartridges use.
        String stored = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(rom));
        new RomStore(world.resolve("cartridge_mod")).putRom(stored, rom);
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j13", "Player");
        try {
            ServerPlayer player = game.player();
            ItemStack card = new ItemStack(CartridgeItems.MEMORY_CARD.get());
            CartridgeComponents.MEMORY_CARD.set(card, new MemoryCardContents(UUID.randomUUID(), "Slot A",
                    stored, 0L, new byte[0]));
            ItemStack cable = new ItemStack(CartridgeItems.AV_CABLE.get());
            // The start position is shown in the cable's tooltip as "3, 4, 5".
            CartridgeComponents.CABLE_START.set(cable, GlobalPos.of(Level.OVERWORLD, new BlockPos(3, 4, 5)));
            player.getInventory().setItem(0, new ItemStack(CartridgeItems.POCKETRON_ADAPTER.get()));
            player.getInventory().setItem(9, CartridgeItem.create(new CartridgeContents("gb", stored, "Kept", UUID.randomUUID())));
            player.getInventory().setItem(10, CartridgeItem.create(new CartridgeContents("nes", "e".repeat(40), "Lost", UUID.randomUUID())));
            player.getInventory().setItem(11, card);
            player.getInventory().setItem(12, cable);
            game.tick(2);
            game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
            game.tick(1);
            var screen = (AbstractContainerScreen<?>) game.client.screen;

            // "Kept" points at the stored hash, so it gets no missing line. "Lost" uses a hash
            // that was never stored, so its tooltip gains "Game missing on this server".
            assertEquals(List.of("Kept", "Pocketron (Game Boy)", "Hold Shift for help"), tail(hover(screen, 9), 3));
            assertEquals(List.of("Lost", "Pixelon (NES)", "Game missing on this server", "Hold Shift for help"),
                    tail(hover(screen, 10), 4));
            assertEquals(List.of("Memory Card", "Slot A", "Hold Shift for help"), tail(hover(screen, 11), 3));
            assertEquals(List.of("AV Cable", "Linking from the console at 3, 4, 5", "Hold Shift for help"),
                    tail(hover(screen, 12), 3));
            // With Shift down, the cable's tooltip drops "Hold Shift for help" and ends with its
            // two usage lines instead.
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
            assertEquals(List.of("Linking from the console at 3, 4, 5", "Use it on a console, then on a TV, to link them.",
                    "Sneak-use a TV with an empty hand to take the cable back."), tail(hover(screen, 12), 3));

            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(Cartridge.id("main"));
            // The tab is built with the vanilla feature set and without operator permissions, then
            // read back through getDisplayItems.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, false,
                    game.level().registryAccess()));
            List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
            // That is one fewer than the 25 items ModLoadTest counts, and the CARTRIDGE item is
            // among those left out of the tab.
            assertEquals(24, items.size());
            assertTrue(items.contains(CartridgeItems.BLANK_CARTRIDGE.get()) && items.contains(CartridgeItems.POCKETRON_ADVANCE_SP.get()));
            assertFalse(items.contains(CartridgeItems.CARTRIDGE.get()));
        } finally {
            game.stop();
        }
    }

    /**
     * Returns a view of the last n texts. It throws IndexOutOfBoundsException when fewer than n
     * were drawn, which fails the test.
     */
    private static List<String> tail(List<String> list, int n) {
        return list.subList(list.size() - n, list.size());
    }
}
