/*
 * Defines the mod's network contract and registers every payload type with its codec and handler
 * on the platform network service, grouped by play mode, ROM upload, ROM cache, netplay sessions
 * and saves. Serverbound payloads go straight to server-side handlers, which receive the sending
 * player alongside the payload. Clientbound payloads go through the public static hook fields,
 * which start as no-ops so that anything arriving before client code installs a hook is dropped.
 * init must run once before any of these payloads is sent or received. The settings payload is
 * sent on each player join and can be rebroadcast to everyone with broadcastSettings.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.RomServer;
import com.torrivio.cartridge.save.SaveServer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The wire contract: payload registration, the settings broadcast, and replaceable hooks that
 * client-side code installs to handle inbound payloads.
 */
public final class CartridgeNetwork {
    /** Called when the server puts this client into play mode. */
    public static Consumer<EnterPlayModePayload> onEnterPlayMode = payload -> {};

    /** Called with the server's status for a ROM upload. */
    public static Consumer<RomUploadStatusPayload> onUploadStatus = payload -> {};

    /** Called with a chunk of ROM data streamed down from the server. */
    public static Consumer<RomDataPayload> onRomData = payload -> {};

    /** Called with a save file the server sent back. */
    public static Consumer<SaveFilePayload> onSaveFile = payload -> {};

    /** Called with the server's ROM list. */
    public static Consumer<RomListPayload> onRomList = payload -> {};

    /** Single handler shared by every clientbound session payload. */
    public static Consumer<CustomPacketPayload> onSession = payload -> {};

    /**
     * Static holder only; the hooks and init are the whole surface.
     */
    private CartridgeNetwork() {}

    /** Registers every payload and its handler. */
    @SuppressWarnings("checkstyle:MethodLength")
    public static void init() {
        // Server settings -> client.
        Services.NETWORK.registerClientbound(
                ServerSettingsPayload.TYPE, ServerSettingsPayload.STREAM_CODEC,
                payload -> CartridgeConfig.setSynced(payload.settings()));
        // Each joining player gets the current server settings, and the client stores them with
        // CartridgeConfig.setSynced; later changes reach players only through broadcastSettings.
        Services.PLATFORM.onPlayerJoin(CartridgeNetwork::sendSettings);

        // Play mode: the server answers with the port to connect to.
        Services.NETWORK.registerClientbound(
                EnterPlayModePayload.TYPE, EnterPlayModePayload.STREAM_CODEC,
                payload -> onEnterPlayMode.accept(payload));
        // The lambda reads onEnterPlayMode each time a payload arrives, so a hook that client code
        // installs after init still takes effect. A method reference such as
        // onEnterPlayMode::accept would bind the no-op that was current at registration.
        Services.NETWORK.registerServerbound(
                LinkRequestPayload.TYPE, LinkRequestPayload.STREAM_CODEC,
                (payload, player) -> Handhelds.request(player, payload.target()));
        // Only the game key is sent; the server works out what to release in leavePlayMode from
        // that key and the sending player.
        Services.NETWORK.registerServerbound(
                LeavePlayModePayload.TYPE, LeavePlayModePayload.STREAM_CODEC,
                CartridgeNetwork::leavePlayMode);

        // ROM: upload (client -> server) ...
        Services.NETWORK.registerServerbound(
                RomUploadStartPayload.TYPE, RomUploadStartPayload.STREAM_CODEC, RomServer::onUploadStart);
        Services.NETWORK.registerServerbound(
                RomUploadChunkPayload.TYPE, RomUploadChunkPayload.STREAM_CODEC, RomServer::onUploadChunk);
        Services.NETWORK.registerServerbound(
                RomUploadCancelPayload.TYPE, RomUploadCancelPayload.STREAM_CODEC,
                (payload, player) -> RomServer.cancelUpload(player));
        Services.NETWORK.registerClientbound(
                RomUploadStatusPayload.TYPE, RomUploadStatusPayload.STREAM_CODEC,
                payload -> onUploadStatus.accept(payload));

        // ... and the ROM cache (server -> client, then an ack back).
        Services.NETWORK.registerServerbound(
                RomRequestPayload.TYPE, RomRequestPayload.STREAM_CODEC, RomServer::onRequest);
        Services.NETWORK.registerClientbound(
                RomDataPayload.TYPE, RomDataPayload.STREAM_CODEC,
                payload -> onRomData.accept(payload));
        Services.NETWORK.registerServerbound(
                RomAckPayload.TYPE, RomAckPayload.STREAM_CODEC, RomServer::onAck);
        Services.NETWORK.registerClientbound(
                RomListPayload.TYPE, RomListPayload.STREAM_CODEC,
                payload -> onRomList.accept(payload));
        // ROM handling also hooks server start and player join, so a joining player gets both this
        // listener and sendSettings.
        Services.PLATFORM.onServerStarted(RomServer::onServerStarted);
        Services.PLATFORM.onPlayerJoin(RomServer::onPlayerJoin);

        // Netplay sessions.
        Services.NETWORK.registerServerbound(
                SessionJoinPayload.TYPE, SessionJoinPayload.STREAM_CODEC, NetSessions::onJoin);
        Services.NETWORK.registerServerbound(
                SessionLeavePayload.TYPE, SessionLeavePayload.STREAM_CODEC, NetSessions::onLeave);
        Services.NETWORK.registerServerbound(
                InputFramesPayload.TYPE, InputFramesPayload.STREAM_CODEC, NetSessions::onInputs);
        Services.NETWORK.registerServerbound(
                ChecksumPayload.TYPE, ChecksumPayload.STREAM_CODEC, NetSessions::onChecksum);
        Services.NETWORK.registerServerbound(
                StateUploadPayload.TYPE, StateUploadPayload.STREAM_CODEC, NetSessions::onStateUpload);
        Services.NETWORK.registerServerbound(
                SessionPingPayload.TYPE, SessionPingPayload.STREAM_CODEC, NetSessions::onPing);
        // Every clientbound session payload goes through session, so a single onSession hook has
        // to tell the types apart itself, for example with instanceof.
        Services.NETWORK.registerClientbound(
                SessionInputsPayload.TYPE, SessionInputsPayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerClientbound(
                SessionSyncPayload.TYPE, SessionSyncPayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerClientbound(
                SessionStatePayload.TYPE, SessionStatePayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerClientbound(
                StateRequestPayload.TYPE, StateRequestPayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerClientbound(
                SessionPongPayload.TYPE, SessionPongPayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerClientbound(
                CoreMismatchPayload.TYPE, CoreMismatchPayload.STREAM_CODEC, CartridgeNetwork::session);
        Services.NETWORK.registerServerbound(
                SramUploadPayload.TYPE, SramUploadPayload.STREAM_CODEC, NetSessions::onSramUpload);
        Services.NETWORK.registerClientbound(
                SessionLoadPayload.TYPE, SessionLoadPayload.STREAM_CODEC, CartridgeNetwork::session);

        // Saves: export and import requests go client -> server, the save file comes back.
        Services.NETWORK.registerServerbound(
                SaveExportPayload.TYPE, SaveExportPayload.STREAM_CODEC, SaveServer::onExport);
        Services.NETWORK.registerServerbound(
                SaveImportPayload.TYPE, SaveImportPayload.STREAM_CODEC, SaveServer::onImport);
        Services.NETWORK.registerClientbound(
                SaveFilePayload.TYPE, SaveFilePayload.STREAM_CODEC, payload -> onSaveFile.accept(payload));
    }

    /** Sends the server settings to one player. */
    public static void sendSettings(ServerPlayer player) {
        // Sends whatever CartridgeConfig.server() returns at the moment of the call.
        Services.NETWORK.sendToPlayer(player, new ServerSettingsPayload(CartridgeConfig.server()));
    }

    /** Sends the server settings to every online player. */
    public static void broadcastSettings(MinecraftServer server) {
        // Uses the same per-player send as the join hook, so every online player ends up with the
        // same settings a new joiner would get.
        server.getPlayerList().getPlayers().forEach(CartridgeNetwork::sendSettings);
    }

    /**
     * Reads onSession on every call rather than at registration, so replacing the hook after init
     * works.
     */
    private static void session(CustomPacketPayload payload) { onSession.accept(payload); }

    /**
     * A handheld game is released by player and handheld id. A console game is released on the
     * console's block entity by the player's UUID, and only if that block entity is a
     * ConsoleBlockEntity.
     */
    private static void leavePlayMode(LeavePlayModePayload payload, ServerPlayer player) {
        // Handheld games have no block position to check, so they return before the world lookups
        // below.
        if (payload.game().isHandheld()) {
            Handhelds.release(player, payload.game().handheld());
            return;
        }
        // A console position that is not loaded is skipped, so no block entity lookup is made
        // there and nothing is released.
        if (!player.level().isLoaded(payload.game().console())) {
            return;
        }
        // If the block at the key's position is no longer a console, the leave request is ignored.
        if (player.level().getBlockEntity(payload.game().console()) instanceof ConsoleBlockEntity console) {
            console.release(player.getUUID());
        }
    }
}
