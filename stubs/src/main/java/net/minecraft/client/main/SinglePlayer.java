// Stand-in for what the game does when a player opens a single-player world: the client, the integrated server, one player.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server and client run on the calling thread, a server tick then a client tick and frame, so a test can
 * step them; {@link Main} steps them at the game's pace. The mods load once per JVM (with the first client);
 * each start opens a world under {@code <gameDir>/saves/}, as the last stop of that world left it.
 */
public final class SinglePlayer {
    public final Minecraft client;
    public final MinecraftServer server;

    private SinglePlayer(Minecraft client, MinecraftServer server) {
        this.client = client;
        this.server = server;
    }

    /** Starts the game in {@code gameDir}, opens the world {@code world} and logs {@code name} in. */
    public static SinglePlayer start(Path gameDir, String world, String name) {
        Minecraft client = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft(gameDir.toFile());
        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves").resolve(world));
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client.joinSingleplayer(server, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        SinglePlayer game = new SinglePlayer(client, server);
        game.tick(1);
        return game;
    }

    /** Runs {@code ticks} rounds of one server tick, then one client tick and frame. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            client.runTick();
        }
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** The server's side of the client's player. */
    public ServerPlayer player() {
        return server.getPlayerList().getPlayers().get(0);
    }

    /** The client leaves the world, then the server stops. */
    public void stop() {
        client.disconnect();
        server.stopServer();
    }
}
