/*
 * Checks the four handhelds in one session. An empty Pocketron says to insert a cartridge, and
 * sneak-use opens its menu, where a wrong-system cart is refused and a cart, card and link cable
 * are fitted. Each handheld then powers on with a sound and sends the enter-play-mode payload. The
 * Advance SP's menu has no link slot and its Switch Off button powers it down. A handheld put in
 * the offhand is moved back with a message, and body tints follow dye except on the original
 * Pocketron. The enter-play-mode hook is wrapped to record payloads and is restored in finally.
 */
package com.torrivio.cartridge.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.Hands;
import com.torrivio.cartridge.client.ConsoleScreen;
import com.torrivio.cartridge.client.PlayMode;
import com.torrivio.cartridge.menu.ConsoleMenu;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.net.EnterPlayModePayload;
import com.torrivio.cartridge.netplay.GameKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J10: the four handhelds power on and enter play mode, say when empty, open their menu sneaking, leave the offhand, tint. */
class HandheldsTest {
    private static ItemStack cart(String system) {
        // Each cart gets a 40-character hash, a title built from its system name and a random
        // UUID.
        return CartridgeItem.create(new CartridgeContents(system, "b".repeat(40), system + " game", UUID.randomUUID()));
    }

    private static String lastMessage(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1).text().getString();
    }

    private static void click(ConsoleScreen screen, int slot) {
        var s = screen.getMenu().getSlot(slot);
        // The menu background is 176x204 and centred on screen. Adding 8 to a slot's position
        // clicks the middle of the 16-pixel slot.
        screen.mouseClicked((screen.width - 176) / 2 + s.x + 8, (screen.height - 204) / 2 + s.y + 8, 0);
    }

    @Test
    void handheldsPlayOpenAndTint() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j10", "Player");
        List<EnterPlayModePayload> entered = new ArrayList<>();
        Consumer<EnterPlayModePayload> client = CartridgeNetwork.onEnterPlayMode;
        // Each payload is recorded and then passed on to the previous handler, so play mode still
        // starts normally.
        CartridgeNetwork.onEnterPlayMode = p -> { entered.add(p); client.accept(p); };
        try {
            ServerPlayer player = game.player();
            player.getInventory().setItem(0, new ItemStack(CartridgeItems.POCKETRON.get()));
            player.getInventory().setItem(9, cart("gba"));
            player.getInventory().setItem(10, cart("gb"));
            player.getInventory().setItem(11, new ItemStack(CartridgeItems.MEMORY_CARD.get()));
            player.getInventory().setItem(12, new ItemStack(CartridgeItems.LINK_CABLE.get()));
            game.tick(1);
            // Using the empty Pocketron only sends the prompt to insert a cartridge.
            game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
            assertEquals("Put a cartridge in first: sneak-use to open it.", lastMessage(player));

            ConsoleScreen screen = Hands.openHeldMenu(game);
            ConsoleMenu menu = assertInstanceOf(ConsoleMenu.class, player.containerMenu);
            assertTrue(screen.getMenu().handheld() && screen.getMenu().linkable());
            // Each sequence clicks menu slots in order. The first picks up the gba cart, tries
            // slot 0 and, being refused, puts it back in slot 3. The others move the gb cart,
            // memory card and link cable into slots 0, 1 and 2.
            for (int[] move : new int[][] {{3, 0, 3}, {4, 0}, {5, 1}, {6, 2}}) {   // the gba cart is refused and put back
                for (int slot : move) click(screen, slot);
            }
            game.tick(1);
            ItemStack pocketron = player.getMainHandItem();
            assertEquals("gb game", HandheldItem.game(pocketron).title());
            assertTrue(HandheldItem.slot(pocketron, HandheldItem.CARD_SLOT).is(CartridgeItems.MEMORY_CARD.get()));
            assertTrue(HandheldItem.slot(pocketron, HandheldItem.LINK_SLOT).is(CartridgeItems.LINK_CABLE.get()));
            assertTrue(player.getInventory().getItem(9).is(CartridgeItems.CARTRIDGE.get()));
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            game.tick(1);

            // every handheld with a game of its own system: on, and play mode for its own game
            List<Supplier<HandheldItem>> kinds = List.of(CartridgeItems.POCKETRON, CartridgeItems.POCKETRON_COLOR,
                    CartridgeItems.POCKETRON_ADVANCE, CartridgeItems.POCKETRON_ADVANCE_SP);
            // The entry for index 0 is null because the Pocketron already holds the gb cart fitted
            // through the menu.
            String[] systems = {null, "gbc", "gba", "gba"};
            for (int i = 0; i < kinds.size(); i++) {
                if (i > 0) {
                    ItemStack held = new ItemStack(kinds.get(i).get());
                    HandheldItem.setSlot(held, HandheldItem.CART_SLOT, cart(systems[i]));
                    player.getInventory().setItem(0, held);
                    game.tick(1);
                }
                // The sound count before use, so the element at that index is the first new sound.
                int sounds = game.level().sounds().size();
                game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
                game.tick(1);
                HandheldState state = HandheldItem.state(player.getMainHandItem());
                assertTrue(state.powered());
                assertEquals(new EnterPlayModePayload(GameKey.handheld(state.id()), 0), entered.get(entered.size() - 1));
                assertEquals(CartridgeSounds.POWER_ON.get(), game.level().sounds().get(sounds).sound());
                assertTrue(PlayMode.active());
                // One payload per handheld, so every use entered play mode exactly once.
                assertEquals(i + 1, entered.size());
            }
            // the Advance's menu has no link slot; its Switch Off button powers it down
            screen = Hands.openHeldMenu(game);
            assertFalse(screen.getMenu().linkable() || screen.getMenu().getSlot(2).isActive());
            Button off = (Button) screen.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals("Switch Off")).findFirst().orElseThrow();
            screen.mouseClicked(off.getX() + 1, off.getY() + 1, 0);
            assertFalse(HandheldItem.state(player.getMainHandItem()).powered());
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);

            // not kept in the offhand
            ItemStack color = new ItemStack(CartridgeItems.POCKETRON_COLOR.get());
            // The handheld ends up in inventory slot 1 because slot 0 is taken.
            player.setItemSlot(EquipmentSlot.OFFHAND, color);
            game.tick(1);
            assertTrue(player.getOffhandItem().isEmpty());
            assertTrue(player.getInventory().getItem(1).is(CartridgeItems.POCKETRON_COLOR.get()));
            assertEquals("Hold it in your main hand to play.", lastMessage(player));

            // dyed bodies tint layer 0; the original Pocketron is not dyed
            var colors = game.client.getItemColors();
            // The expected colour is the body constant with full alpha set.
            assertEquals(0xFF000000 | HandheldItem.ADVANCE_SP_COLOR,
                    colors.getColor(new ItemStack(CartridgeItems.POCKETRON_ADVANCE_SP.get()), 0));
            color.set(DataComponents.DYED_COLOR, new DyedItemColor(0x336699, true));
            assertEquals(0xFF336699, colors.getColor(color, 0));
            // Layer 1 is left untinted and stays white.
            assertEquals(0xFFFFFFFF, colors.getColor(color, 1));
            ItemStack plain = new ItemStack(CartridgeItems.POCKETRON.get());
            plain.set(DataComponents.DYED_COLOR, new DyedItemColor(0x336699, true));
            // -1 is 0xFFFFFFFF, so the dye has no effect on the original Pocketron.
            assertEquals(-1, colors.getColor(plain, 0));
        } finally {
            CartridgeNetwork.onEnterPlayMode = client;
            game.stop();
        }
    }
}
