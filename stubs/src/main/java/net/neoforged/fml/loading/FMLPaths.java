// Stand-in for FML's FMLPaths: the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** Sets the game directory (the launcher's --gameDir); done before the mods load. */
    public static void loadAbsolutePaths(Path gameDirectory) {
        // Unlike FML's, creates no directories.
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() { return gameDir; }
}
