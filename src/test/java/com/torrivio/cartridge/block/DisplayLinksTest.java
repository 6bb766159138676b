package com.torrivio.cartridge.block;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.blockentity.TvBlockEntity;
import com.torrivio.cartridge.item.CartridgeItems;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Displays of several blocks: one link at their anchor, lit together, and one cable left when walls join. */
class DisplayLinksTest {

    @Test
    void multiBlockDisplaysKeepOneLink() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "display-links", "Player");
        try {
            floor(game, 4);
            // a and b are two blocks apart, so a panel placed between them joins them into one
            // wall.
            BlockPos pos = new BlockPos(0, 0, 1), main = new BlockPos(2, 0, 4), a = new BlockPos(-3, 0, 3), b = a.offset(2, 0, 0);
            place(game, CartridgeItems.CONSOLE_8BIT.get(), pos);
            place(game, CartridgeItems.LARGE_FLATSCREEN_TV.get(), main);
            place(game, CartridgeItems.DISPLAY_PANEL.get(), a);
            place(game, CartridgeItems.DISPLAY_PANEL.get(), b);
            press(game, pos, ConsolePart.POWER);
            ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(pos);

            // A cable on the large flatscreen's top corner links its main part; all six parts light.
            hold(game, new ItemStack(CartridgeItems.AV_CABLE.get(), 8));
            for (BlockPos tv : new BlockPos[]{main.offset(1, 1, 0), a, b}) {
                // Each link takes two clicks: first the console's top, then the display's front.
                click(game, pos, Direction.UP);
                click(game, tv, Direction.NORTH);
            }
            // The click landed on main's top corner, but the link is stored at main, the anchor.
            assertEquals(pos, ((TvBlockEntity) game.level().getBlockEntity(main)).console());
            for (int x = -1; x <= 1; x++)
                for (int y = 0; y <= 1; y++) assertTrue(game.client.level.getBlockState(main.offset(x, y, 0)).getValue(DisplayBlock.LIT));

            // Two linked panels joined into one wall keep one link; the other cable drops.
            hold(game, new ItemStack(CartridgeItems.DISPLAY_PANEL.get()));
            click(game, a, Direction.EAST);
            assertEquals(2, console.tvs().size());
            // Exactly one of the two cables drops somewhere around a or b.
            assertEquals(1, dropped(game.level(), a).size() + dropped(game.level(), b).size());
            assertTrue(game.level().getBlockState(a.offset(1, 0, 0)).getValue(DisplayBlock.LIT));

            // Breaking any part takes the whole flatscreen and its cable.
            game.player().gameMode.destroyBlock(main.offset(-1, 1, 0));
            for (int x = -1; x <= 1; x++)
                for (int y = 0; y <= 1; y++) assertTrue(game.level().getBlockState(main.offset(x, y, 0)).isAir());
            assertEquals(1, console.tvs().size());
            assertEquals(1, dropped(game.level(), main).size());
        } finally {
            game.stop();
        }
    }
}
