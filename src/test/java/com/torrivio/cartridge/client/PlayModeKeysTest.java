package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.item.CartridgeItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What the input mixins reach: in play mode keys are swallowed, and Esc leaves and frees the pad. */
class PlayModeKeysTest {

    @Test
    void playModeSwallowsKeysAndEscLeaves() {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "play-mode-keys", "Player");
        try {
            Minecraft mc = game.client;
            BlockPos pos = new BlockPos(0, 64, 0);
            game.level().setBlockAndUpdate(pos, CartridgeBlocks.CONSOLE_8BIT.get().defaultBlockState());
            game.player().teleportTo(0.5, 64, -1.5);
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CartridgeItems.CONTROLLER_8BIT.get()));
            game.tick(1);
            // Port 1 on the front of a console facing north: plug the pad in, then take it with the empty hand.
            BlockHitResult port1 = new BlockHitResult(new Vec3(4.5 / 16, 64 + 0.8 / 16, 0), Direction.NORTH, pos, false);
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, port1);
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, port1);
            game.tick(1);
            ConsoleBlockEntity console = (ConsoleBlockEntity) game.level().getBlockEntity(pos);
            assertTrue(PlayMode.active() && game.player().getUUID().equals(console.holder(0)));

            assertTrue(PlayMode.onKey(GLFW.GLFW_KEY_W, 17, GLFW.GLFW_PRESS));
            assertTrue(PlayMode.active());
            assertTrue(PlayMode.onKey(GLFW.GLFW_KEY_ESCAPE, 9, GLFW.GLFW_PRESS));
            game.tick(1);
            assertFalse(PlayMode.active());
            assertNull(console.holder(0));
        } finally {
            game.stop();
        }
    }
}
