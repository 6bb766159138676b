// Stand-in for Minecraft's WorldOpenFlows: opening saved or new worlds from the menus. The stand-in's world is the integrated server a test starts, so these only report that.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class WorldOpenFlows {
    public void openWorld(String worldName, Runnable onFail) {
        LoggerFactory.getLogger(WorldOpenFlows.class).warn("Saved worlds are not opened on the stand-in: {}", worldName);
        onFail.run();
    }

    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, @Nullable Screen parent) {
        LoggerFactory.getLogger(WorldOpenFlows.class).warn("New worlds are not made on the stand-in: {}", worldName);
    }
}
