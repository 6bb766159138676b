/*
 * Checks that a Pocketron Adapter carries a Game Boy game into the 16-bit console and that the
 * 8-bit console refuses it. The game starts with both consoles placed. The player holds the
 * adapter in hotbar slot 0 and has a gba cartridge at inventory 9 and a gb cartridge at inventory
 * 10. Using the adapter opens its menu, and mouse clicks on the client screen load the gb
 * cartridge into it. The adapter is then used on the 8-bit console and then on the 16-bit console.
 * The final checks read the 16-bit console from the server level and again from the client level.
 */
package com.torrivio.cartridge.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.client.AdapterScreen;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.menu.AdapterMenu;

import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J12: the adapter's menu takes a Game Boy cartridge; a Super Pixelon with it runs the pocketron_adapter kind. */
class PocketronAdapterTest {
    /**
     * Turns a menu slot into the screen point a real mouse click would hit. The panel is taken as
     * 176 by 204 and centred, and the offset of 8 puts the point inside the slot rather than on
     * its corner.
     */
    private static void click(AdapterScreen screen, int slot) {
        var s = screen.getMenu().getSlot(slot);
        screen.mouseClicked((screen.width - 176) / 2 + s.x + 8, (screen.height - 204) / 2 + s.y + 8, 0);
    }

    /**
     * The hit lands at x + 1, the block's east edge, on the EAST face, at mid-height and centred
     * in z. The tick lets the server handle the use before anything is checked.
     */
    private static void useOnSide(SinglePlayer game, BlockPos pos) {
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 1, 0.5, pos.getZ() + 0.5), Direction.EAST, pos, false));
        game.tick(1);
    }

    @Test
    void adapterCarriesAGameBoyGameIntoTheSuperPixelon() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j12", "Player");
        // The finally stops the game even when an assertion fails part way.
        try {
            BlockPos superPixelon = new BlockPos(0, 0, 2), pixelon = new BlockPos(-2, 0, 2);
            game.level().setBlockAndUpdate(superPixelon, CartridgeBlocks.CONSOLE_16BIT.get().defaultBlockState());
            game.level().setBlockAndUpdate(pixelon, CartridgeBlocks.CONSOLE_8BIT.get().defaultBlockState());
            ServerPlayer player = game.player();
            CartridgeContents gb = new CartridgeContents("gb", "c".repeat(40), "Pocket Game", UUID.randomUUID());
            player.getInventory().setItem(0, new ItemStack(CartridgeItems.POCKETRON_ADAPTER.get()));
            player.getInventory().setItem(9, CartridgeItem.create(
                    new CartridgeContents("gba", "d".repeat(40), "Advance Game", UUID.randomUUID())));
            player.getInventory().setItem(10, CartridgeItem.create(gb));
            // Lets the inventory changes reach the client before the client-side use.
            game.tick(1);

            game.client.gameMode.useItem(game.client.player, InteractionHand.MAIN_HAND);
            game.tick(1);
            assertInstanceOf(AdapterMenu.class, player.containerMenu);
            AdapterScreen screen = assertInstanceOf(AdapterScreen.class, game.client.screen);
            // Menu slot 0 is the adapter's own slot, and slots 1 and 2 are inventory 9 and 10. The
            // clicks pick up the gba cartridge, try it in the adapter, put it back, then pick up
            // the gb cartridge and place it.
            for (int slot : new int[] {1, 0, 1, 2, 0}) click(screen, slot);   // the gba cart does not fit
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            // The tick lets the server handle the close before the held adapter is read.
            game.tick(1);
            assertEquals(gb, PocketronAdapterItem.game(player.getMainHandItem()));
            assertTrue(player.getInventory().getItem(9).is(CartridgeItems.CARTRIDGE.get()));

            // The 8-bit console stays empty, and the newest chat message is the refusal.
            useOnSide(game, pixelon);
            assertTrue(((ConsoleBlockEntity) game.level().getBlockEntity(pixelon)).cartridge().isEmpty());
            assertEquals("That cartridge doesn't fit the Pixelon.",
                    player.messages().get(player.messages().size() - 1).text().getString());

            // Here the adapter leaves the hand and the console takes the gb contents under the
            // POCKETRON_ADAPTER kind.
            useOnSide(game, superPixelon);
            ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(superPixelon);
            assertTrue(player.getMainHandItem().isEmpty());
            assertEquals(ConsoleKind.POCKETRON_ADAPTER, console.kind());
            assertEquals(gb, console.contents());
            // The client level's copy of the block entity must agree, so the state also reached
            // the client.
            ConsoleBlockEntity seen = (ConsoleBlockEntity) game.client.level.getBlockEntity(superPixelon);
            assertEquals(ConsoleKind.POCKETRON_ADAPTER, seen.kind());
            assertEquals(gb, seen.contents());
        } finally {
            game.stop();
        }
    }
}
