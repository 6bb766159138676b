/*
 * Drives one single-player world through a full controller scenario on two consoles: plugging
 * pads, a light gun and a mouse into ports, checking refusals by their chat replies, taking a
 * plugged pad with an empty hand, having it set down when its holder walks away or disconnects,
 * and unplugging by sneaking. Every action goes through the Hands helpers, which tick the game
 * once each, and assertions read the console block entities, the last chat message, played sounds
 * and packets recorded on their way to the client.
 */
package com.torrivio.cartridge.block;

import static com.torrivio.cartridge.block.Hands.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.net.EnterPlayModePayload;
import com.torrivio.cartridge.netplay.GameKey;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J6: pads, the light gun and the mouse go into the ports they fit; a taken pad enters play mode and is set down when its holder goes. */
class ControllerPortsTest {

    /**
     * The game is stopped in finally, so a failed assertion does not leave its server running for
     * later tests sharing the booted mod.
     */
    @Test
    void plugTakeAndUnplug() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "j6-ports", "Player");
        try {
            floor(game, 3);
            BlockPos nes = new BlockPos(-1, 0, 2), snes = new BlockPos(1, 0, 2);
            place(game, CartridgeItems.CONSOLE_8BIT.get(), nes);
            place(game, CartridgeItems.CONSOLE_16BIT.get(), snes);
            ConsoleBlockEntity pixelon = (ConsoleBlockEntity) game.level().getBlockEntity(nes);
            ConsoleBlockEntity superPixelon = (ConsoleBlockEntity) game.level().getBlockEntity(snes);
            // Recording starts before any press, so the EnterPlayModePayload sent when the pad is
            // taken is captured.
            List<Object> sent = record(game);

            // Sounds are compared from this index on, so only the sound of the next plug counts.
            int heard = game.level().sounds().size();
            plug(game, CartridgeItems.CONTROLLER_8BIT.get(), nes, ConsolePart.PORT_1, "Controller plugged into port 1.");
            assertTrue(held(game).isEmpty());
            assertEquals(List.of(CartridgeSounds.PLUG.get()), sounds(game.level(), heard));
            plug(game, CartridgeItems.LIGHT_GUN.get(), nes, ConsolePart.PORT_1, "The Pixelon Blaster only fits port 2.");
            // A refused plug leaves the item in hand.
            assertFalse(held(game).isEmpty());
            plug(game, CartridgeItems.LIGHT_GUN.get(), nes, ConsolePart.PORT_2, "Controller plugged into port 2.");
            assertTrue(pixelon.hasLightGun());
            plug(game, CartridgeItems.CONTROLLER_16BIT.get(), nes, ConsolePart.PORT_2, "That controller doesn't fit the Pixelon.");
            plug(game, CartridgeItems.MOUSE_16BIT.get(), snes, ConsolePart.PORT_2, "The mouse only fits port 1.");
            plug(game, CartridgeItems.MOUSE_16BIT.get(), snes, ConsolePart.PORT_1, "Controller plugged into port 1.");
            assertEquals(2, superPixelon.deviceWord());

            // Empty hand: an empty port says so; a plugged one is taken, and play mode starts on it.
            hold(game, ItemStack.EMPTY);
            press(game, snes, ConsolePart.PORT_2);
            assertEquals("Port 2 is empty.", lastMessage(game));
            heard = game.level().sounds().size();
            press(game, nes, ConsolePart.PORT_1);
            // Port 1 maps to holder index 0, and the payload carries the same 0.
            assertEquals(game.player().getUUID(), pixelon.holder(0));
            assertTrue(sent.stream().anyMatch(m -> m.equals(new EnterPlayModePayload(GameKey.console(nes), 0))), sent.toString());
            assertEquals(List.of(CartridgeSounds.PAD_TAKE.get()), sounds(game.level(), heard));

            // Walking off sets the pad down.
            game.tick(10);
            // Ten idle ticks standing near the console keep the hold, so only the walk below
            // releases it.
            assertEquals(game.player().getUUID(), pixelon.holder(0));
            // Moving to z 12.5, about ten blocks from the consoles, clears holder 0 within ten
            // ticks; the walk back puts the player in reach for later presses.
            walk(game, 0.5, 12.5);
            game.tick(10);
            assertNull(pixelon.holder(0));
            walk(game, 0.5, 0.5);

            // Another player's pad is theirs until they leave.
            ServerPlayer bob = new ServerPlayer(game.server, game.level(), new GameProfile(UUID.randomUUID(), "Bob"));
            game.server.getPlayerList().placeNewPlayer(bob);
            // Bob's click goes straight through his server-side game mode, since the client only
            // drives the main player.
            bob.gameMode.useItemOn(bob, game.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, zone(game.level(), nes, ConsolePart.PORT_1));
            assertEquals(bob.getUUID(), pixelon.holder(0));
            // Sneaking stays on from here, so this press reports Bob instead of taking the pad,
            // and the port 2 press below unplugs.
            sneak(game, true);
            press(game, nes, ConsolePart.PORT_1);
            assertEquals("Bob is playing with that controller.", lastMessage(game));
            bob.connection.disconnect();
            game.tick(10);
            assertNull(pixelon.holder(0));

            // Sneaking with an empty hand unplugs and hands the device back.
            press(game, nes, ConsolePart.PORT_2);
            assertEquals("Controller unplugged from port 2.", lastMessage(game));
            assertFalse(pixelon.hasPad(1));
            assertEquals(1, count(game, CartridgeItems.LIGHT_GUN.get()));
        } finally {
            game.stop();
        }
    }

    /**
     * Holds a single item, presses the port's zone and checks the chat reply; whatever the press
     * leaves in hand stays there.
     */
    private static void plug(SinglePlayer game, Item item, BlockPos console, ConsolePart port, String says) {
        hold(game, new ItemStack(item));
        press(game, console, port);
        assertEquals(says, lastMessage(game));
    }
}
