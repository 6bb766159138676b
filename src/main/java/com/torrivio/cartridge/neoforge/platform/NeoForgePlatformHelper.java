/*
 * Answers NeoForge-specific queries for the shared PlatformHelper interface and turns its
 * lifecycle callbacks into listeners on the NeoForge game event bus. The query methods read
 * ModList, FMLEnvironment and FMLPaths directly. Each on... method adds a fresh listener per call,
 * so registering the same callback twice runs it twice.
 */
package com.torrivio.cartridge.neoforge.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.torrivio.cartridge.platform.PlatformHelper;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NeoForgePlatformHelper implements PlatformHelper {

  @Override
  public String loaderName() {
    return "NeoForge";
  }

  @Override
  public boolean isModLoaded(String modId) {
    return ModList.get().isLoaded(modId);
  }

  @Override
  public boolean isDevelopmentEnvironment() {
    return !FMLEnvironment.production;
  }

  @Override
  public boolean isClient() {
    // dist is the physical side, so a client hosting its own integrated server still answers true
    // here.
    return FMLEnvironment.dist.isClient();
  }

  @Override
  public Path gameDir() {
    return FMLPaths.GAMEDIR.get();
  }

  @Override
  public void onServerStarted(Consumer<MinecraftServer> callback) {
    NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> callback.accept(event.getServer()));
  }

  @Override
  public void onPlayerJoin(Consumer<ServerPlayer> callback) {
    NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
      // PlayerLoggedInEvent carries a plain Player; the callback runs only when it is a
      // ServerPlayer.
      if (event.getEntity() instanceof ServerPlayer player)
        callback.accept(player);
    });
  }

  @Override
  public void onServerStopped(Runnable callback) {
    NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> callback.run());
  }

  @Override
  public void onServerTick(Consumer<MinecraftServer> callback) {
    // The Post phase fires after the server's tick work, so callbacks see what that tick left.
    NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> callback.accept(event.getServer()));
  }

  @Override
  public void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> callback) {
    NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> callback.accept(event.getDispatcher()));
  }
}
