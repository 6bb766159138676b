/*
 * Runs one single-player world through the Hands helpers and checks how the mod's devices are
 * placed. Consoles and displays face the player, and a flatscreen either stands or hangs on a
 * clicked wall. The large flatscreen fills 3 by 2 or is refused, and display panels join into one
 * screen that reports shape and size problems. All steps share the world, so each uses clear
 * positions, and finally stops the game even when an assertion fails.
 */
package com.torrivio.cartridge.block;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** J2: consoles and displays placed from the hand face the player; flatscreens hang, the large one fills 3x2, panels join. */
class PlaceDevicesTest {

    @Test
    void placeConsolesAndDisplays() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j2-place", "Player");
        try {
            floor(game, 6);
            // Each one faces the player, whichever way they look.
            List<Supplier<BlockItem>> items = List.of(CartridgeItems.CONSOLE_8BIT, CartridgeItems.CONSOLE_16BIT,
                    CartridgeItems.CONSOLE_VORTEX, CartridgeItems.CONSOLE_64, CartridgeItems.CRT_TV,
                    CartridgeItems.FLATSCREEN_TV, CartridgeItems.DISPLAY_PANEL);
            for (int i = 0; i < items.size(); i++) {
                // Items stand from x -3 to 3 at z 2; the flatscreen, index 5, lands at x 2, the
                // spot checked after the loop.
                BlockPos at = new BlockPos(i - 3, 0, 2);
                look(game, 90 * i);
                place(game, items.get(i).get(), at);
                BlockState placed = game.client.level.getBlockState(at);
                assertTrue(placed.is(items.get(i).get().getBlock()), at + " " + placed);
                // The facing is opposite the look: at i 1 the yaw 90 looks west, so the block
                // faces east; yaws past 360 wrap, so the flatscreen's 450 looks west again.
                assertEquals(Direction.fromYRot(90 * i).getOpposite(), placed.getValue(DeviceBlock.FACING));
                assertTrue(held(game).isEmpty());
            }
            look(game, 0);
            assertEquals(DisplayMount.STAND, game.level().getBlockState(new BlockPos(2, 0, 2)).getValue(FlatscreenTvBlock.MOUNT));

            // A flatscreen clicked on the side of a block hangs on it, facing away from it.
            BlockPos wall = new BlockPos(-4, 0, 4);
            game.level().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            hold(game, new ItemStack(CartridgeItems.FLATSCREEN_TV.get()));
            click(game, wall, Direction.EAST);
            BlockState hung = game.level().getBlockState(wall.relative(Direction.EAST));
            // Clicking the stone's east face puts the TV at x -3, and it faces east, away from the
            // stone.
            assertEquals(DisplayMount.WALL, hung.getValue(FlatscreenTvBlock.MOUNT));
            assertEquals(Direction.EAST, hung.getValue(DeviceBlock.FACING));

            // The large flatscreen: six parts around the main one, which alone keeps the block entity.
            BlockPos main = new BlockPos(1, 0, 4);
            place(game, CartridgeItems.LARGE_FLATSCREEN_TV.get(), main);
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    // Columns run from x 2 down to x 0 around the main block at x 1, and rows go
                    // from y 0 to 1; column 1, row 0 is the main position itself. North follows
                    // from yaw 0, which looks south.
                    BlockPos p = main.offset(1 - column, row, 0);
                    BlockState part = game.level().getBlockState(p);
                    assertEquals(column, part.getValue(LargeFlatscreenTvBlock.COLUMN), p.toString());
                    assertEquals(row, part.getValue(LargeFlatscreenTvBlock.ROW));
                    assertEquals(column == 1 && row == 0, game.level().getBlockEntity(p) != null);
                    assertEquals(Direction.NORTH, part.getValue(DeviceBlock.FACING));
                }
            }
            // Blocked space refuses it: nothing placed, the item stays in hand.
            BlockPos other = new BlockPos(-1, 0, 5);
            // Stone at (-1, 1, 5) fills row 1 of the grid the large screen needs; z 5 keeps it
            // clear of the first large screen at z 4.
            game.level().setBlockAndUpdate(other.above(), Blocks.STONE.defaultBlockState());
            place(game, CartridgeItems.LARGE_FLATSCREEN_TV.get(), other);
            assertTrue(game.level().getBlockState(other).isAir());
            assertEquals(1, held(game).getCount());

            // Display panels: built off the first one, they join; an L and a 9-wide wall tell what is wrong.
            BlockPos a = new BlockPos(0, 0, 3);
            place(game, CartridgeItems.DISPLAY_PANEL.get(), a);
            hold(game, new ItemStack(CartridgeItems.DISPLAY_PANEL.get(), 64));
            // From a at (0, 0, 3) these clicks add (-1, 0, 3) and (0, 1, 3), three panels in an L.
            click(game, a, Direction.WEST);
            click(game, a, Direction.UP);
            assertEquals("The panels don't form a rectangle", problem(game, a));
            click(game, a.offset(-1, 0, 0), Direction.UP);
            assertNull(problem(game, a));
            Screen screen = DisplayBlock.screenAt(game.client.level, a);
            assertEquals(2, screen.width(), 0.1);
            assertEquals(2, screen.height(), 0.1);
            BlockState corner = game.client.level.getBlockState(a.above());
            // The upper panel at x 0 has panels below it and at x -1, and none above it or at x 1;
            // exactly those sides are true, x -1 being its right.
            assertTrue(corner.getValue(DisplayPanelBlock.BOTTOM) && corner.getValue(DisplayPanelBlock.RIGHT));
            assertFalse(corner.getValue(DisplayPanelBlock.TOP) || corner.getValue(DisplayPanelBlock.LEFT));
            for (int x = 1; x <= 3; x++) click(game, a.offset(-x, 0, 0), Direction.WEST);
            // The bottom row now spans x -4 to 4, nine panels, while the top row covers only x -1
            // to 0; the size message is what comes back.
            for (int x = 0; x <= 3; x++) click(game, a.offset(x, 0, 0), Direction.EAST);
            assertEquals(Direction.NORTH, game.level().getBlockState(a.offset(-4, 0, 0)).getValue(DeviceBlock.FACING));
            assertEquals("Too big: a wall is at most 8 by 6 panels", problem(game, a.offset(4, 0, 0)));
        } finally {
            game.stop();
        }
    }

    /**
     * Text of the screen's problem for this panel, read from the client's world, or null when it
     * has none.
     */
    private static String problem(SinglePlayer game, BlockPos panel) {
        Screen screen = DisplayBlock.screenAt(game.client.level, panel);
        return screen.problem() == null ? null : screen.problem().getString();
    }
}
