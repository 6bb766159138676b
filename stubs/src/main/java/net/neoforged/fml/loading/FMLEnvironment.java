// Stand-in for FML's FMLEnvironment: the kind of game, and whether it runs from a development setup.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the loader. */
    public static Dist dist = Dist.CLIENT;

    /** False in a development run: {@code -Dfml.development=true}. */
    public static boolean production = !Boolean.getBoolean("fml.development");
}
