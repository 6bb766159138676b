package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.ControllerWidget;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class H5ScratchTest {
    @Test
    void scratch() throws Exception {
        Path gameDir = ModBoot.boot();
        Minecraft mc = new Minecraft(gameDir.toFile());
        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves/scratch"));
        server.start();
        try {
            mc.joinSingleplayer(server, new GameProfile(UUID.randomUUID(), "Player"));
            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            BlockPos pos = new BlockPos(0, 64, 0);
            server.overworld().setBlockAndUpdate(pos, CartridgeBlocks.CONSOLE_8BIT.get().defaultBlockState());
            server.overworld().setBlockAndUpdate(pos.offset(2, 0, 0), CartridgeBlocks.CRT_TV.get().defaultBlockState());
            player.teleportTo(0.5, 64, -1.5);
            for (int i = 0; i < 3; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("client console: " + mc.level.getBlockEntity(pos) + " tv: " + mc.level.getBlockEntity(pos.offset(2, 0, 0)));
            // body click: opens the console menu
            BlockHitResult body = new BlockHitResult(new Vec3(8.0 / 16, 64.5, 0), Direction.NORTH, pos, false);
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, body);
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("screen: " + mc.screen);
            assertInstanceOf(ConsoleScreen.class, mc.screen);
            Button controls = null;
            for (GuiEventListener w : mc.screen.children())
                if (w instanceof Button b && b.getMessage().getString().contains("ontrols")) controls = b;
            System.out.println("children: " + mc.screen.children().stream().map(c -> c instanceof Button b ? b.getMessage().getString() : c.toString()).toList());
            assertNotNull(controls);
            controls.onPress();
            System.out.println("screen: " + mc.screen);
            YACLScreen yacl = (YACLScreen) mc.screen;
            System.out.println("category: " + yacl.category().name().getString());
            ControllerWidget<?> bind = null;
            for (GuiEventListener w : yacl.children()) {
                if (w instanceof ControllerWidget<?> cw) { System.out.println(" row " + cw.getDimension() + " " ); if (bind == null && cw.getClass().getName().contains("BindingController")) bind = cw; }
                else if (w instanceof Button b) System.out.println(" button " + b.getMessage().getString());
            }
            assertNotNull(bind);
            var d = bind.getDimension();
            // click the key box (left of the two boxes)
            int padX = d.xLimit() - 5 - 86;
            int keyX = padX - 4 - 86;
            mc.screen.mouseClicked(keyX + 10, d.y() + 5, 0);
            mc.screen.keyPressed(GLFW.GLFW_KEY_G, 34, 0);
            mc.runTick();
            for (GuiEventListener w : yacl.children()) if (w instanceof Button b && b.getMessage().getString().equals("yacl.gui.save")) b.onPress();
            System.out.println("bigView key now " + CartridgeConfig.client().bigViewKey + " / " + CartridgeConfig.client().pixelon.key("a"));
            mc.screen.onClose();
            System.out.println("after close: " + mc.screen);
            mc.screen.onClose();
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("after close2: " + mc.screen + " menu " + player.containerMenu);
            // writer
            BlockPos wpos = pos.offset(-2, 0, 0);
            server.overworld().setBlockAndUpdate(wpos, CartridgeBlocks.CARTRIDGE_WRITER.get().defaultBlockState());
            player.getInventory().setItem(5, new net.minecraft.world.item.ItemStack(com.torrivio.cartridge.item.CartridgeItems.BLANK_CARTRIDGE.get()));
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(-1.5, 64.5, 0), Direction.NORTH, wpos, false));
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("writer screen: " + mc.screen);
            WriterScreen ws = (WriterScreen) mc.screen;
            System.out.println("mode " + ws.mode() + " client inv slot5 " + mc.player.getInventory().getItem(5));
            // click slot of blank (player inv slot 5 -> menu slot index?)
            var menu = ws.getMenu();
            int idx = -1;
            for (var sl : menu.slots) if (sl.getItem().is(com.torrivio.cartridge.item.CartridgeItems.BLANK_CARTRIDGE.get())) idx = sl.index;
            System.out.println("blank at menu slot " + idx);
            mc.gameMode.handleInventoryMouseClick(menu.containerId, idx, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, mc.player);
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("mode " + ws.mode() + " main " + menu.main());
            var g = new net.minecraft.client.gui.GuiGraphics(427, 240);
            ws.render(g, 0, 0, 1f);
            System.out.println("texts " + g.texts());
            mc.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_ESCAPE, 9, GLFW.GLFW_PRESS, 0);
            for (int i = 0; i < 2; i++) { server.tickServer(); mc.runTick(); }
            System.out.println("after esc: " + mc.screen + " " + player.containerMenu);
            // DevSelfTest switched off; big view
            mc.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_F, 33, GLFW.GLFW_PRESS, 0);
            System.out.println("messages " + player.messages());
        } finally {
            mc.close();
            server.stopServer();
        }
    }
}
