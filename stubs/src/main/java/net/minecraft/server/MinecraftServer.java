// Stand-in for Minecraft's (integrated) MinecraftServer: the world folder, levels, players, the tick loop and its task queue.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private volatile Thread serverThread;
    @Nullable private ServerConnectionListener lan;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    /**
     * Each level goes to one .dat file in the world folder; the game keeps levels as chunks in
     * region files.
     */
    private Path levelFile(ServerLevel level) { return worldDir.resolve(level.dimension().location().getPath() + ".dat"); }
    public PlayerList getPlayerList() { return playerList; }
    @Nullable public ServerLevel getLevel(@Nullable ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Commands getCommands() { return commands; }
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getProfilePermissions(GameProfile profile) { return playerList.opLevel(profile); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, getOperatorUserPermissionLevel());
    }

    // ---- the server thread and its tasks ----

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Queues the task for the next tick, even on the server thread: what arrives over a connection waits its turn. */
    public void queue(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * Starts the server on the calling thread, which becomes the server thread: creates the world folder,
     * loads the levels from their files there, registers the commands, then fires the started event.
     */
    public void start() throws IOException {
        // The calling thread becomes the server thread, while the game runs its server on a thread
        // of its own.
        serverThread = Thread.currentThread();
        Files.createDirectories(worldDir);
        for (ServerLevel level : levels.values()) {
            Path file = levelFile(level);
            if (Files.exists(file)) level.load((CompoundTag) GameProtocols.tag(new RegistryFriendlyByteBuf(Files.readAllBytes(file))));
        }
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One tick: waiting tasks, the levels and their players, changes sent to clients, then the tick events. */
    public void tickServer() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        for (ServerLevel level : levels.values()) level.broadcastChanges();
    }

    /** Opens the world to LAN: clients may join over TCP on 127.0.0.1 at {@code port} (0: a free one); answers the port. */
    public int publishServer(int port) throws IOException {
        if (lan == null) lan = new ServerConnectionListener(this);
        // Listens on loopback only, while the game's LAN opening listens on all interfaces.
        return lan.startTcpServerListener(InetAddress.getLoopbackAddress(), port);
    }

    /** Players leave, each level is written to its file in the world folder, then the stopped event fires. */
    public void stopServer() {
        if (lan != null) lan.stop();
        runAllTasks();
        playerList.removeAll();
        for (ServerLevel level : levels.values()) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            GameProtocols.tag(buf, level.save());
            try {
                Files.write(levelFile(level), buf.readableArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
