/*
 * Places the four consoles in a row from x -2 to 1 and, for each, checks the cartridge's way in
 * and out. A cartridge of another system is refused with a message naming the console, and hopper
 * faces reach only slot 0, only with a fitting cartridge. A held cartridge goes in with one insert
 * sound, and an empty-hand click opens the menu, whose shift-click ejects it. Clearing the
 * inventory at the end of each round keeps the cartridge count exact for the next.
 */
package com.torrivio.cartridge.blockentity;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.Console8BitBlock;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.menu.ConsoleMenu;

import java.util.List;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J4: a burned cartridge goes into the console of its system and comes out through the console's menu. */
class ConsoleCartridgeTest {

    @Test
    void cartridgeInAndOut() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j4-carts", "Player");
        try {
            floor(game, 4);
            List<Item> consoles = List.of(CartridgeItems.CONSOLE_8BIT.get(), CartridgeItems.CONSOLE_16BIT.get(),
                    CartridgeItems.CONSOLE_VORTEX.get(), CartridgeItems.CONSOLE_64.get());
            List<String> systems = List.of("nes", "snes", "genesis", "n64");
            List<String> names = List.of("Pixelon", "Super Pixelon", "Vortex Drive", "Pixelon 64");
            for (int i = 0; i < 4; i++) {
                BlockPos pos = new BlockPos(i - 2, 0, 2);
                place(game, consoles.get(i), pos);
                ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(pos);

                // Another system's cartridge is refused and stays in hand.
                hold(game, cart(systems.get((i + 1) % 4)));
                // The held cartridge is the next console's system, wrapping from n64 at i 3 to
                // nes, so it never fits.
                click(game, pos, Direction.EAST);
                assertEquals("That cartridge doesn't fit the " + names.get(i) + ".", lastMessage(game));
                assertTrue(console.cartridge().isEmpty());
                assertFalse(held(game).isEmpty());

                // A hopper, from any face, reaches the cartridge slot alone, with a cartridge the console runs.
                ItemStack cart = cart(systems.get(i));
                // Across the loop this asks DOWN, UP, NORTH and SOUTH in turn, the first four
                // Direction values.
                assertArrayEquals(new int[]{0}, console.getSlotsForFace(Direction.values()[i]));
                assertTrue(console.canPlaceItemThroughFace(0, cart, Direction.UP));
                // held is still the refused cartridge, so slot 0 rejects it here too.
                assertFalse(console.canPlaceItemThroughFace(0, held(game), Direction.UP));
                assertFalse(console.canPlaceItemThroughFace(1, new ItemStack(CartridgeItems.MEMORY_CARD.get()), Direction.UP));
                assertTrue(console.canTakeItemThroughFace(0, cart, Direction.DOWN));
                assertFalse(console.canTakeItemThroughFace(1, cart, Direction.DOWN));
                // heard marks how many sounds were played so far, so sounds then gives only the
                // later ones.
                int heard = game.level().sounds().size();
                hold(game, cart.copy());
                click(game, pos, Direction.EAST);
                assertTrue(held(game).isEmpty());
                assertEquals(systems.get(i), console.contents().system());
                assertEquals(List.of(CartridgeSounds.CART_INSERT.get()), sounds(game.level(), heard));
                if (i == 0) assertTrue(game.client.level.getBlockState(pos).getValue(Console8BitBlock.LOADED));
                // A full slot takes no second cartridge from a hopper.
                assertFalse(console.canPlaceItemThroughFace(0, cart, Direction.UP));

                // Empty hand on the body opens the console; shift-clicking the cartridge slot takes it out.
                click(game, pos, Direction.EAST);
                ConsoleMenu menu = (ConsoleMenu) game.client.player.containerMenu;
                // QUICK_MOVE on slot 0 with button 0 is a shift-click; the ticks let the server
                // handle it and the close.
                game.client.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, game.client.player);
                game.tick(1);
                game.client.player.closeContainer();
                game.tick(1);
                assertTrue(console.cartridge().isEmpty());
                assertEquals(1, count(game, CartridgeItems.CARTRIDGE.get()));
                assertTrue(sounds(game.level(), heard).contains(CartridgeSounds.CART_EJECT.get()));
                if (i == 0) assertFalse(game.client.level.getBlockState(pos).getValue(Console8BitBlock.LOADED));
                // Without this, the cartridge just ejected would make the next round's count 2.
                game.player().getInventory().clearContent();
            }
        } finally {
            game.stop();
        }
    }
}
