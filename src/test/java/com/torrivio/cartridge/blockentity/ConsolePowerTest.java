/*
 * Wires a 16-bit console by AV cable to one CRT, with a second CRT left unwired, and follows its
 * power button and reset through a session. Power on boots it with a nonzero boot id and lights
 * only the wired TV. Reset without a session reboots with a new id, and the client starts a
 * session from a ROM stored in the world. Reset inside that session keeps the id and sends a reset
 * event, and power off ends it all.
 */
package com.torrivio.cartridge.blockentity;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.GameMedia;
import com.torrivio.cartridge.net.SessionInputsPayload;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.netplay.SessionTimeline;
import com.torrivio.cartridge.rom.RomStore;
import com.torrivio.cartridge.rom.SnesTestRom;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** J5: the power zone boots the console and lights its TVs; reset reboots it, or resets the game its session runs. */
class ConsolePowerTest {

    @Test
    void powerAndReset() throws Exception {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j5-power", "Player");
        try {
            floor(game, 3);
            BlockPos pos = new BlockPos(0, 0, 2), tv = new BlockPos(1, 0, 3), bare = new BlockPos(-1, 0, 3);
            place(game, CartridgeItems.CONSOLE_16BIT.get(), pos);
            place(game, CartridgeItems.CRT_TV.get(), tv);
            place(game, CartridgeItems.CRT_TV.get(), bare);
            hold(game, new ItemStack(CartridgeItems.AV_CABLE.get()));
            // The cable joins the console's top to the TV's north face; the unwired TV at x -1
            // stays dark.
            click(game, pos, Direction.UP);
            click(game, tv, Direction.NORTH);
            ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(pos);
            List<Object> sent = record(game);

            int heard = game.level().sounds().size();
            press(game, pos, ConsolePart.POWER);
            assertTrue(console.powered());
            int boot = console.bootId();
            assertNotEquals(0, boot);
            assertTrue(lit(game, tv));
            assertFalse(lit(game, bare));
            // The TV's sound comes first, then the console's.
            assertEquals(List.of(CartridgeSounds.TV_ON.get(), CartridgeSounds.POWER_ON.get()), sounds(game.level(), heard));

            // A cartridge put in while on waits for a boot; with no session running, reset reboots with a
            // new boot id, and the client runs the game (its ROM kept by the server) and joins its session.
            byte[] rom = SnesTestRom.build();
            // The ROM is stored in the world's cartridge_mod folder under its SHA-1 in hex, the
            // same key the cartridge's contents name.
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(rom));
            new RomStore(game.server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod")).putRom(sha1, rom);
            hold(game, GameMedia.CARTRIDGE.create(new CartridgeContents("snes", sha1, "Test", UUID.randomUUID())));
            click(game, pos, Direction.EAST);
            heard = game.level().sounds().size();
            press(game, pos, ConsolePart.RESET);
            assertNotEquals(boot, console.bootId());
            assertEquals(List.of(CartridgeSounds.RESET.get()), sounds(game.level(), heard));
            // Waits at most 500 rounds of one tick and a 20 ms sleep, so the session has about ten
            // seconds or more to start.
            for (int i = 0; i < 500 && !NetSessions.running(console); i++) {
                game.tick(1);
                Thread.sleep(20);
            }
            assertTrue(NetSessions.running(console));
            // Reset in a running session keeps the boot and sends the reset to the session's members.
            boot = console.bootId();
            // Clearing sent leaves only the messages after this second reset for the check below.
            sent.clear();
            press(game, pos, ConsolePart.RESET);
            game.tick(2);
            assertEquals(boot, console.bootId());
            // Passes when any inputs payload carries the reset event among its flags.
            assertTrue(sent.stream().anyMatch(m -> m instanceof SessionInputsPayload p
                    && Arrays.stream(p.eventFlags()).anyMatch(f -> f == SessionTimeline.EVENT_RESET)), sent.toString());

            heard = game.level().sounds().size();
            press(game, pos, ConsolePart.POWER);
            assertFalse(console.powered());
            // Powering off stops the running session as well.
            assertFalse(NetSessions.running(console));
            assertFalse(lit(game, tv));
            assertEquals(List.of(CartridgeSounds.TV_OFF.get(), CartridgeSounds.POWER_OFF.get()), sounds(game.level(), heard));
            press(game, pos, ConsolePart.POWER);
            // Powering on again boots with an id unlike the one the session kept.
            assertNotEquals(boot, console.bootId());
        } finally {
            game.stop();
        }
    }

    private static boolean lit(SinglePlayer game, BlockPos tv) {
        // Reads the client's copy, so the lit state must already have reached it.
        return game.client.level.getBlockState(tv).getValue(DisplayBlock.LIT);
    }
}
