package com.torrivio.cartridge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Loads the mod once per JVM through the stand-in loader, as a single-player game does, with the game
 * directory in a fresh temporary folder. The mod's services and registries are per JVM, so every test
 * shares this one load.
 */
public final class ModBoot {
    private ModBoot() {}

    /** Loads the mod if no test did yet; answers the game directory. */
    public static synchronized Path boot() {
        // The method is synchronized, so tests running in parallel cannot load the mod twice.
        if (!ModLoader.isLoaded()) {
            try {
                Path dir = Files.createTempDirectory("cartridge-game");
                // The folder is removed when the JVM exits, after every test has run.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
                ModLoader.load(Dist.CLIENT, dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The folder is read back from FMLPaths rather than from dir, so every call answers the
        // folder of the first load.
        return FMLPaths.GAMEDIR.get();
    }

    private static void delete(Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // left for the system's temp cleaner
        }
    }
}
