package com.torrivio.cartridge.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loader-specific knowledge the shared code still needs: mod/dev/side detection
 * and the lifecycle/tick events. Implemented once per loader and found through
 * {@link Services#load(Class)}.
 */
public interface PlatformHelper {

    /** Name of the mod loader, for logs and diagnostics. */
    String loaderName();

    /**
     * Lets common code enable optional integration only when another mod is present. The loader
     * implementation answers from its own list of loaded mods.
     */
    boolean isModLoaded(String modId);

    /** A dev environment (IDE run). */
    boolean isDevelopmentEnvironment();

    /** Whether this is running on a client. */
    boolean isClient();

    /** Root game directory. */
    Path gameDir();

    /** Fired once the server has finished starting. */
    void onServerStarted(Consumer<MinecraftServer> callback);

    /** Fired when a player joins. */
    void onPlayerJoin(Consumer<ServerPlayer> callback);

    /** Fired when the server has stopped. */
    void onServerStopped(Runnable callback);

    /** Fired on each server tick. */
    void onServerTick(Consumer<MinecraftServer> callback);

    /** Register commands here. */
    void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> callback);
}
