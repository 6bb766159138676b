// Stand-in for Minecraft's Minecraft: the client. Loads the mods for the client, joins the integrated server (or one over LAN), runs ticks (tasks, screen, level, tick event) and frames (block entity renderers, HUD, screen).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;
    private static boolean clientEventsPosted;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer;
    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public Screen screen;
    @Nullable public HitResult hitResult;
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final TextureManager textureManager = new TextureManager(ResourceManager.Empty.INSTANCE);
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable private ClientPacketListener connection;
    @Nullable private MinecraftServer singleplayerServer;
    @Nullable private Connection remote;
    private boolean pause;
    private volatile boolean running = true;

    /**
     * Starts the client on the calling thread (which becomes the game and render thread): opens the sound
     * engine, loads the mods for the client, posts the client registration events, shows the title screen.
     */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        RenderSystem.initRenderThread();
        mouseHandler = new MouseHandler(this);
        keyboardHandler = new KeyboardHandler(this);
        levelRenderer = new LevelRenderer(this);
        InputConstants.cursorListener = mouseHandler::onMove;
        soundManager.start();
        ModLoader.load(Dist.CLIENT, gameDirectory.toPath());
        if (!clientEventsPosted) {
            // The mods load once per JVM; so do their client registrations.
            clientEventsPosted = true;
            ModLoader.postEvent(new RegisterMenuScreensEvent());
            ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
        }
        ModLoader.postEvent(new RegisterColorHandlersEvent.Block(blockColors));
        ModLoader.postEvent(new RegisterColorHandlersEvent.Item(itemColors));
        Set<ModelResourceLocation> models = new HashSet<>();
        ModLoader.postEvent(new ModelEvent.RegisterAdditional(models));
        modelManager.bake(models);
        levelRenderer.onResourceManagerReload();
        setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- the game thread ----

    /** Queues the task for the game thread; queued tasks run at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One tick then one frame, as the game loop runs them. */
    public void runTick() {
        tick();
        render();
    }

    /** One client tick: queued tasks, the screen, the level, then the tick event. */
    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // Minecraft doesn't pause a world opened to LAN; this pauses it anyway.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        if (screen != null) screen.tick();
        if (level != null && !pause) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the level (block entity renderers), the HUD, then the screen. Nothing is drawn. */
    public void render() {
        if (player != null) gameRenderer.getMainCamera().setup(player);
        if (level != null) levelRenderer.renderLevel(DeltaTracker.ONE, gameRenderer.getMainCamera());
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.render(graphics, mouseX, mouseY, 1.0F);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Leaves the world, then shuts the sound engine. */
    public void close() {
        disconnect();
        soundManager.stop();
        running = false;
    }

    // ---- screens ----

    public void setScreen(@Nullable Screen screen) {
        // Unlike Minecraft, a dead player gets no death screen, and no NeoForge ScreenEvent is
        // posted on opening or closing.
        if (screen == null && level == null) screen = new TitleScreen();
        Screen old = this.screen;
        if (old != null && screen != old) old.removed();
        this.screen = screen;
        if (screen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            screen.added();
        } else {
            mouseHandler.grabMouse();
        }
    }

    public boolean isPaused() {
        return pause;
    }

    // ---- the world ----

    /**
     * Opens the single-player world: the integrated server lets this client's player in as {@code profile}.
     * Packets and payloads then go both ways as over a connection.
     */
    @SuppressWarnings("unchecked")
    public void joinSingleplayer(MinecraftServer server, GameProfile profile) {
        singleplayerServer = server;
        ServerPlayer[] joined = new ServerPlayer[1];
        // What the client sends before the server let it in waits on the server's queue, behind the join.
        // Payloads always wait for the server's next tick: a reply must never be handled in the middle of the
        // client's own work (an upload's acknowledgements would run inside the loop that sends its chunks).
        ClientPacketListener listener = enterWorld(profile, message -> {
            Runnable task = () -> {
                if (message instanceof byte[] bytes) PacketDistributor.receiveOnServer(joined[0], bytes);
                else ((Packet<ServerGamePacketListener>) message).handle(joined[0].connection);
            };
            if (joined[0] == null) server.execute(task);
            else if (message instanceof byte[]) server.queue(task);
            else task.run();
        });
        server.execute(() -> {
            ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile);
            serverPlayer.connection.setClient(listener::receive);
            server.getPlayerList().placeNewPlayer(serverPlayer);
            joined[0] = serverPlayer;
        });
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        setScreen(null);
    }

    /** Joins a server over the network (a world opened to LAN) at {@code host:port} as {@code profile}. */
    public void joinServer(String host, int port, GameProfile profile) throws IOException {
        Connection link = Connection.connect(host, port, profile);
        ClientPacketListener listener = enterWorld(profile, link::send);
        remote = link;
        link.start(profile.getName(), listener::receive, () -> execute(this::disconnect));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
        setScreen(null);
    }

    /** The client's level, player and connection; {@code toServer} takes its packets and its payloads' bytes. */
    private ClientPacketListener enterWorld(GameProfile profile, Consumer<Object> toServer) {
        ClientPacketListener listener = new ClientPacketListener(this, toServer::accept);
        PacketDistributor.toServer = toServer::accept;
        ClientLevel clientLevel = new ClientLevel(listener, Level.OVERWORLD);
        listener.setLevel(clientLevel);
        listener.addPlayerInfo(profile);
        connection = listener;
        level = clientLevel;
        player = new LocalPlayer(this, clientLevel, listener, profile);
        clientLevel.addPlayer(player);
        gameMode = new MultiPlayerGameMode(this, listener);
        return listener;
    }

    /** Leaves the world: the logging-out event, the server lets the player go, the title screen shows. */
    public void disconnect() {
        if (connection == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        MinecraftServer server = singleplayerServer;
        LocalPlayer leaving = player;
        if (server != null && leaving != null) {
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(leaving.getUUID());
                if (sp != null) sp.connection.disconnect();
            });
        }
        // The open screen closes as the connection closes: what it and the waiting tasks still send is dropped.
        PacketDistributor.toServer = bytes -> { };
        setScreen(new TitleScreen());
        if (remote != null) remote.close();
        remote = null;
        connection = null;
        singleplayerServer = null;
        level = null;
        player = null;
        gameMode = null;
        runAllTasks();
        PacketDistributor.toServer = bytes -> {
            throw new IllegalStateException("Cannot send serverbound payloads: no connection to a server");
        };
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    // ---- parts ----

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public LevelStorageSource getLevelSource() {
        // A new instance each call; Minecraft keeps one.
        return new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public ItemColors getItemColors() {
        return itemColors;
    }
}
