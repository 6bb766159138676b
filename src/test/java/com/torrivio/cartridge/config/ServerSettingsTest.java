/*
 * Checks that out-of-range values written by hand into the server config file are clamped when the
 * mod reads it. The clamped values must be written back to disk and be the ones the started game
 * reports, and they must govern how the AV cable behaves. The file's original text is captured
 * first and restored in the finally block, followed by a reload, so later tests see the unedited
 * settings.
 */
package com.torrivio.cartridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.item.CartridgeItems;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J14: an edited server file is clamped when the mod reads it, reaches the joining client and rules the cables. */
class ServerSettingsTest {
    /**
     * Uses the held item through the client at the centre of the block's top face, then returns
     * the text of the newest message the server player received, which is the cable item's reply
     * to that use.
     */
    private static String cable(SinglePlayer game, BlockPos pos) {
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        ServerPlayer player = game.player();
        return player.messages().get(player.messages().size() - 1).text().getString();
    }

    @Test
    void clampedSentAndObeyed() throws Exception {
        // The original contents are kept so the finally block can put the file back exactly.
        Path file = ModBoot.boot().resolve("config/cartridge_mod-server.json5");
        String before = Files.readString(file);
        // Each edited value is chosen to hit one case: cableRange 0 must rise to 1,
        // maxTvsPerConsole -3 must rise to 1, spectatorRadius 1000 must fall to 128, and
        // maxRomSizeMegabytes is omitted so it must take its default.
        Files.writeString(file, "{\n  // edited by hand\n  cableRange: 0,\n  maxTvsPerConsole: -3,\n  spectatorRadius: 1000\n}\n");
        // The mod reads the file when it starts (Cartridge.init); the mods load once per JVM, so that step runs here.
        CartridgeConfig.loadServer();
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j14", "Player");
        try {
            String written = Files.readString(file);
            // The file on disk must already hold the clamped numbers, written back with quoted
            // keys.
            assertTrue(written.contains("\"cableRange\": 1,") && written.contains("\"spectatorRadius\": 128,"), written);
            // Read only after the game has started, so these are the values the session actually
            // uses.
            ServerSettings seen = CartridgeConfig.synced();
            assertEquals(1, seen.cableRange);
            assertEquals(1, seen.maxTvsPerConsole);
            assertEquals(128, seen.spectatorRadius);
            assertEquals(new ServerSettings().maxRomSizeMegabytes, seen.maxRomSizeMegabytes);   // left out: default

            BlockPos console = new BlockPos(0, 0, 2);
            game.level().setBlockAndUpdate(console, CartridgeBlocks.CONSOLE_8BIT.get().defaultBlockState());
            // Two TVs sit 1 block from the console along x, and one sits 2 blocks away along z,
            // which is past the clamped range of 1.
            for (BlockPos tv : new BlockPos[] {new BlockPos(1, 0, 2), new BlockPos(-1, 0, 2), new BlockPos(0, 0, 4)}) {
                game.level().setBlockAndUpdate(tv, CartridgeBlocks.CRT_TV.get().defaultBlockState());
            }
            // Three cables give one for each use of the cable in the sequence below.
            game.player().getInventory().setItem(0, new ItemStack(CartridgeItems.AV_CABLE.get(), 3));
            game.tick(1);
            // The order matters: attach, get refused at 2 blocks, link the TV at 1 block,
            // reattach, then get refused on the second 1-block TV because the clamped maximum is 1
            // TV per console.
            assertEquals("Cable attached to the console. Now use it on a TV within 1 blocks.", cable(game, console));
            assertEquals("The TV is too far from the console (at most 1 blocks).", cable(game, new BlockPos(0, 0, 4)));
            assertEquals("TV linked to the console.", cable(game, new BlockPos(1, 0, 2)));
            cable(game, console);
            assertEquals("This console already feeds 1 TVs.", cable(game, new BlockPos(-1, 0, 2)));
        } finally {
            game.stop();
            Files.writeString(file, before);
            // Reloading after the restore brings the in-memory settings back in line with the
            // original file.
            CartridgeConfig.loadServer();
        }
    }
}
