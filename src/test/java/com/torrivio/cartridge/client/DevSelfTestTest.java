package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivio.cartridge.ModBoot;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.SinglePlayer;

import org.junit.jupiter.api.Test;

/** J23: outside a development environment the self-test stays off, even with its file in place. */
class DevSelfTestTest {

    @Test
    void staysOffOutsideDevelopment() throws Exception {
        // Puts the self-test file in place so that only the environment check can keep it off.
        Path dir = Files.createDirectories(ModBoot.boot().resolve("cartridge_dev"));
        Files.writeString(dir.resolve("selftest"), "");
        SinglePlayer game = SinglePlayer.start(ModBoot.boot(), "selftest-off", "Player");
        try {
            // The world is stopped first, so the client sits on the title screen where the
            // self-test would start.
            game.stop();
            assertInstanceOf(TitleScreen.class, game.client.screen);
            // Five client ticks give the self-test time to act if it were on.
            for (int i = 0; i < 5; i++) game.client.runTick();
            // The self-test's first step would keep the game running unfocused and open its world.
            assertTrue(game.client.options.pauseOnLostFocus);
            assertTrue(game.client.isRunning());
        } finally {
            // Deleted so the file doesn't reach later games in the same boot folder.
            Files.delete(dir.resolve("selftest"));
        }
    }
}
