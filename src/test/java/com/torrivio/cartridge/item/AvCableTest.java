/*
 * Plays out the AV cable rules in a single-player world with two consoles and TVs. It covers the
 * prompts for the wrong order, cancelling by sneak-use in the air, linking with a sound and one
 * cable used up, refusing a repeat link, and relinking that hands back the old cable. It also
 * covers the 16-block range, the eight-TV limit, unlinking with a sneaking empty hand, and the
 * cables and cartridge dropped when a TV or console is broken. Each step relies on the state the
 * previous ones left.
 */
package com.torrivio.cartridge.item;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.blockentity.TvBlockEntity;

import java.util.List;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J3: an AV cable links a console to TVs, within range and count; cancel, relink, unlink and breaking give cables back. */
class AvCableTest {

    @Test
    void cableConsoleToTv() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j3-cable", "Player");
        try {
            floor(game, 4);
            BlockPos first = new BlockPos(-2, 0, 2), second = new BlockPos(2, 0, 2), tv = new BlockPos(0, 0, 3);
            place(game, CartridgeItems.CONSOLE_8BIT.get(), first);
            place(game, CartridgeItems.CONSOLE_8BIT.get(), second);
            place(game, CartridgeItems.CRT_TV.get(), tv);
            hold(game, new ItemStack(CartridgeItems.AV_CABLE.get(), 16));

            // Using the cable on a TV before any console gives only a prompt.
            click(game, tv, Direction.NORTH);
            assertEquals("Use the cable on a console first.", lastMessage(game));
            click(game, first, Direction.UP);
            assertEquals("Cable attached to the console. Now use it on a TV within 16 blocks.", lastMessage(game));
            // Sneak-using in the air cancels a started link and removes the cable's start marker.
            sneak(game, true);
            useInAir(game);
            assertEquals("Cable linking cancelled.", lastMessage(game));
            assertFalse(CartridgeComponents.CABLE_START.has(held(game)));
            sneak(game, false);

            // The sound count before linking, so only the sounds the link produces are compared.
            int heard = game.level().sounds().size();
            click(game, first, Direction.UP);
            click(game, tv, Direction.NORTH);
            assertEquals("TV linked to the console.", lastMessage(game));
            assertEquals(List.of(CartridgeSounds.CABLE_LINK.get()), sounds(game.level(), heard));
            // Linking uses up one cable, leaving 15 of the 16.
            assertEquals(15, count(game, CartridgeItems.AV_CABLE.get()));
            assertEquals(first, tvAt(game, tv).console());
            // The client-side TV must also point at the console, not only the server one.
            assertEquals(first, ((TvBlockEntity) game.client.level.getBlockEntity(tv)).console());
            click(game, first, Direction.UP);
            click(game, tv, Direction.NORTH);
            assertEquals("That TV is already linked to this console.", lastMessage(game));

            // Relinking to the other console hands the old cable back.
            click(game, second, Direction.UP);
            click(game, tv, Direction.NORTH);
            assertEquals(second, tvAt(game, tv).console());
            assertTrue(console(game, first).tvs().isEmpty());
            // The cable count stays at 15 because one is used for the new link and the old one is
            // handed back.
            assertEquals(15, count(game, CartridgeItems.AV_CABLE.get()));

            // Too far: 17 blocks from the console the player walks to.
            BlockPos far = second.offset(0, 0, 17);
            game.level().setBlockAndUpdate(far, game.level().getBlockState(tv));
            click(game, second, Direction.UP);
            // The player walks next to the far TV, so the refusal shows that range is measured
            // from the console.
            walk(game, 2.5, 17.5);
            click(game, far, Direction.NORTH);
            assertEquals("The TV is too far from the console (at most 16 blocks).", lastMessage(game));
            walk(game, 0.5, 0.5);

            // Too many: a console feeds at most eight TVs.
            for (int i = 1; i <= 8; i++) {
                BlockPos more = new BlockPos(i - 4, 1, 4);
                game.level().setBlockAndUpdate(more, game.level().getBlockState(tv));
                click(game, second, Direction.UP);
                click(game, more, Direction.NORTH);
            }
            assertEquals("This console already feeds 8 TVs.", lastMessage(game));
            assertEquals(8, console(game, second).tvs().size());

            // Sneaking with an empty hand on a TV cuts its link and gives the cable back.
            hold(game, ItemStack.EMPTY);
            // The count before unlinking, so the returned cable can be checked as exactly one
            // more.
            int cables = count(game, CartridgeItems.AV_CABLE.get());
            sneak(game, true);
            click(game, tv, Direction.NORTH);
            assertEquals("TV unlinked; here is your cable back.", lastMessage(game));
            assertNull(tvAt(game, tv).console());
            assertEquals(cables + 1, count(game, CartridgeItems.AV_CABLE.get()));
            sneak(game, false);

            // Breaking a linked TV drops its cable; breaking the console drops its cables and what it holds.
            BlockPos linked = console(game, second).tvs().get(0);
            game.player().gameMode.destroyBlock(linked);
            // Breaking a linked TV yields a single dropped stack and removes it from the console's
            // list.
            assertEquals(1, dropped(game.level(), linked).size());
            assertFalse(console(game, second).tvs().contains(linked));
            hold(game, cart("nes"));
            // Using the NES cartridge on the console's east face puts it in the console, so
            // breaking the console must also drop a cartridge.
            click(game, second, Direction.EAST);
            game.player().gameMode.destroyBlock(second);
            List<ItemStack> drops = dropped(game.level(), second);
            // Six cables: the console had 8 links, the sneak unlink removed one and the broken TV
            // another.
            assertEquals(6, drops.stream().filter(s -> s.is(CartridgeItems.AV_CABLE.get())).count());
            assertTrue(drops.stream().anyMatch(s -> s.is(CartridgeItems.CARTRIDGE.get())));
            // That TV was linked to the broken console in the loop, so it must now have no
            // console.
            assertNull(tvAt(game, new BlockPos(-2, 1, 4)).console());
        } finally {
            game.stop();
        }
    }

    /**
     * The server-side block entity at the position, cast to the expected type.
     */
    private static TvBlockEntity tvAt(SinglePlayer game, BlockPos pos) {
        return (TvBlockEntity) game.level().getBlockEntity(pos);
    }

    private static ConsoleBlockEntity console(SinglePlayer game, BlockPos pos) {
        return (ConsoleBlockEntity) game.level().getBlockEntity(pos);
    }
}
