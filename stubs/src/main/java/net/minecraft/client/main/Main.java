// Stand-in for the game's launcher: boots the mods on the stand-in host in single-player and runs the ticks.
package net.minecraft.client.main;

import java.nio.file.Path;

/**
 * {@code Main [gameDir] [ticks] [lanPort]}: ticks at 20 per second until stopped (or for {@code ticks} ticks); with a
 * port, the world is open to LAN there ({@link LanClient} joins it).
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        // Positional here; the game's Main takes named options like --gameDir.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        long ticks = args.length > 1 ? Long.parseLong(args[1]) : Long.MAX_VALUE;
        SinglePlayer game = SinglePlayer.start(gameDir, "world", "Player");
        if (args.length > 2) System.out.println("Open to LAN on port " + game.server.publishServer(Integer.parseInt(args[2])));
        long next = System.nanoTime();
        for (long i = 0; i < ticks && game.client.isRunning(); i++) {
            game.tick(1);
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        game.stop();
    }
}
