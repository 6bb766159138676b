package com.torrivio.cartridge.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks for the client game tests.
 */
public final class DevHooks {
    private DevHooks() {
    }

    public static void screenshot(String fileName) {
        var mc = Minecraft.getInstance();
        // The result message is discarded.
        Screenshot.grab(mc.gameDirectory, fileName, mc.getMainRenderTarget(), msg -> {
        });
    }

    /**
     * Open (and create if need be) a creative flat world.
     */
    public static void openTestWorld(Minecraft mc, String world, Runnable onFail) {
        // A world folder without level.dat cannot be opened; delete it so a fresh world is created instead.
        var dir = mc.getLevelSource().getBaseDir().resolve(world);
        if (mc.getLevelSource().levelExists(world) && !Files.exists(dir.resolve("level.dat"))) {
            try (var walk = Files.walk(dir)) {
                // Reverse order visits the deepest paths first, so files are deleted before the
                // folders holding them. Individual delete failures are ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                // A failed walk is reported through onFail and nothing is opened.
                onFail.run();
                return;
            }
        }
        if (mc.getLevelSource().levelExists(world)) {
            mc.createWorldOpenFlows().openWorld(world, onFail);
            return;
        }
        // Creative and peaceful, not hardcore, with commands allowed.
        var settings = new LevelSettings(world, GameType.CREATIVE, false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
        // Seed 1, no structures and no bonus chest, so every fresh test world is generated the
        // same.
        mc.createWorldOpenFlows().createFreshLevel(world, settings, new WorldOptions(1L, false, false),
                registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT)
                        .value()
                        .createWorldDimensions(),
                mc.screen);
    }

    @Nullable
    private static WriterScreen writer() {
        // The writer hooks act only while a WriterScreen is open. Otherwise they return false, or
        // "" for the status.
        return Minecraft.getInstance().screen instanceof WriterScreen w ? w : null;
    }

    public static boolean writerPick(Path file) {
        var w = writer();
        if (w != null) w.pickGame(file);
        return w != null;
    }

    public static boolean writerPickExtra(Path file) {
        var w = writer();
        if (w != null) w.pickExtra(file);
        return w != null;
    }

    public static boolean writerBurn() {
        var w = writer();
        if (w != null) w.burn();
        return w != null;
    }

    public static boolean writerBusy() {
        var w = writer();
        return w != null && (w.preparing() || w.uploading());
    }

    /**
     * What the writer is saying, so a failure can be asserted rather than inferred from it not finishing.
     */
    public static String writerStatus() {
        var w = writer();
        return w == null ? "" : w.status().getString();
    }

    /**
     * Which state this client believes the console is in, or "NONE" when it has no view of it.
     */
    public static String consoleState(BlockPos console) {
        var view = ClientConsoles.view(console);
        return view == null ? "NONE" : view.state().name();
    }

    /**
     * The size of the frame in the shared memory, straight from the ring rather than from whatever the renderer last uploaded.
     */
    public static int[] frameSize(BlockPos console) {
        var view = ClientConsoles.view(console);
        var shm = view == null || view.instance() == null ? null : view.instance().sharedMemory();
        // The buffer matches ConsoleView's largest frame and is allocated fresh on each call.
        var f = shm == null ? null : shm.readFrame(ByteBuffer.allocateDirect(600 * 512 * 4));
        return f == null ? new int[]{0, 0} : new int[]{f.width(), f.height()};
    }

    public static boolean playing(BlockPos console) {
        return PlayMode.isPlaying(console);
    }

    /**
     * Feed a raw GLFW key press or release to play mode.
     */
    public static void key(int glfwKey, boolean down) {
        // The scancode is 0. Action 1 and 0 are GLFW's press and release.
        PlayMode.onKey(glfwKey, 0, down ? 1 : 0);
    }
}
