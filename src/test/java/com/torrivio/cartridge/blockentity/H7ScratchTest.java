package com.torrivio.cartridge.blockentity;

import static com.torrivio.cartridge.block.Hands.*;

import com.torrivio.cartridge.ModBoot;
import com.torrivio.cartridge.block.ConsolePart;
import com.torrivio.cartridge.item.*;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.rom.*;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.client.main.SinglePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class H7ScratchTest {
    @Test
    void explore() throws Exception {
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "h7-scratch", "Player");
        try {
            floor(game, 3);
            BlockPos pos = new BlockPos(0, 0, 2), tv = new BlockPos(1, 0, 3);
            place(game, CartridgeItems.CONSOLE_16BIT.get(), pos);
            place(game, CartridgeItems.CRT_TV.get(), tv);
            hold(game, new ItemStack(CartridgeItems.AV_CABLE.get()));
            click(game, pos, Direction.UP);
            click(game, tv, Direction.NORTH);
            byte[] rom = SnesTestRom.build();
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(rom));
            new RomStore(game.server.getWorldPath(LevelResource.ROOT).resolve("cartridge_mod")).putRom(sha1, rom);
            hold(game, GameMedia.CARTRIDGE.create(new CartridgeContents("snes", sha1, "Test", UUID.randomUUID())));
            click(game, pos, Direction.EAST);
            press(game, pos, ConsolePart.POWER);
            ConsoleBlockEntity c = (ConsoleBlockEntity) game.level().getBlockEntity(pos);
            System.out.println("powered " + c.powered() + " boot " + c.bootId());
            for (int i = 0; i < 200 && !NetSessions.running(c); i++) { game.tick(1); Thread.sleep(20); }
            System.out.println("running " + NetSessions.running(c) + " boot " + c.bootId());
            int boot = c.bootId();
            press(game, pos, ConsolePart.RESET);
            System.out.println("after reset boot " + c.bootId() + " was " + boot + " sounds " + sounds(game.level(), 0));
            game.player().messages().forEach(m -> System.out.println("msg " + m.text().getString()));
        } finally {
            game.stop();
        }
    }
}
