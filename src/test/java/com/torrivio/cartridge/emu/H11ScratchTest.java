package com.torrivio.cartridge.emu;

import com.torrivio.cartridge.rom.GameBoyTestRom;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H11ScratchTest {
    @TempDir static Path gameDir;
    @Test
    void scratch() throws Exception {
        HostPlatform platform = HostPlatform.current().orElseThrow();
        try (HostProcess host = HostProcess.start(Natives.extractHost(gameDir, platform), SharedMemory.directory(gameDir).resolve("x.shm"), gameDir.resolve("sys"))) {
            host.loadCore(Natives.extractCore(gameDir, platform, ConsoleKind.POCKETRON.core()));
            for (var o : ConsoleKind.POCKETRON.options().entrySet()) host.setOption(o.getKey(), o.getValue());
            host.loadGame("game.gb", GameBoyTestRom.withBattery());
            byte[] sram = host.getSram();
            System.out.println("sram " + sram.length + " first " + sram[0] + " " + sram[100]);
            byte[] save = new byte[sram.length]; new Random(5).nextBytes(save);
            host.setSram(save);
            host.run(10, 0, 1, new int[10]);
            byte[] st = host.serialize();
            int found = -1;
            outer: for (int i = 0; i + 64 <= st.length; i++) { for (int k = 0; k < 64; k++) if (st[i + k] != save[k]) continue outer; found = i; break; }
            System.out.println("state " + st.length + " sram at " + found);
        }
    }
}
