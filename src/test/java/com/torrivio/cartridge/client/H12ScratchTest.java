package com.torrivio.cartridge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.torrivio.cartridge.block.CartridgeBlocks;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class H12ScratchTest {
    @Test
    void secondClientJoinsAndSeesABlock() throws Exception {
        try (PlaySetup s = PlaySetup.start("h12-smoke")) {
            int port = s.game.server.publishServer(0);
            long t0 = System.nanoTime();
            try (SecondClient bob = new SecondClient(port, "Bob")) {
                assertTrue(s.tickUntil(() -> s.game.server.getPlayerList().getPlayer(bob.id) != null, 60_000));
                System.out.println("joined after " + (System.nanoTime() - t0) / 1_000_000 + " ms");
                s.place(CartridgeBlocks.CONSOLE_VORTEX.get(), 0);
                s.tick(3);
                System.out.println("bob sees: " + bob.ask("block 0 64 0") + " / players: " + bob.ask("players"));
                System.out.println("host sees players: " + s.mc.level.players().stream().map(p -> p.getGameProfile().getName()).toList());
                bob.ask("pos 3 64 -3");
                s.tick(3);
                System.out.println("server bob at " + s.game.server.getPlayerList().getPlayer(bob.id).position()
                    + " host sees bob at " + s.mc.level.getPlayerByUUID(bob.id).position());
            }
        }
    }
}
