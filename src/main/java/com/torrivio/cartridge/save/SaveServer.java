/*
 * Handles, on the server side, battery-save export and chunked import for the cartridge a player
 * has open in a writer. Export reads the cart's save from a SaveStore and sends it back in one
 * payload. Import collects chunks into a per-player buffer in IMPORTS and writes the save only
 * after every byte has arrived. One SaveStore is cached for the current server, and a server
 * change or reset drops it along with every pending upload. Each refusal is reported to the player
 * through reply as a FAILED message.
 */
package com.torrivio.cartridge.save;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeContents;
import com.torrivio.cartridge.menu.WriterMenu;
import com.torrivio.cartridge.net.SaveExportPayload;
import com.torrivio.cartridge.net.SaveFilePayload;
import com.torrivio.cartridge.net.SaveImportPayload;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.util.Compat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Server half of battery-save export and import.
 *
 * <p>Every operation works on the cartridge in the writer its player has
 * open and is refused unless that menu is still valid.
 */
public final class SaveServer {
    /**
     * These two are cached together, and store compares the server by identity to decide when the
     * store must be rebuilt.
     */
    private static @Nullable MinecraftServer server;
    private static @Nullable SaveStore store;

    /** In-flight battery-save uploads, keyed by the uploading player. */
    private static final Map<UUID, Import> IMPORTS = new HashMap<>();

    private SaveServer() {
    }

    /** Forgets the server, the store and every upload in progress. */
    public static void reset() {
        server = null;
        store = null;
        IMPORTS.clear();
    }

    /** Re-resolves the store when the running server changes. */
    public static SaveStore store(MinecraftServer minecraftServer) {
        // The store is rebuilt on first use or when a different server instance is passed, and
        // pending uploads are dropped at the same time.
        if (minecraftServer != server || store == null) {
            server = minecraftServer;
            store = new SaveStore(minecraftServer.getWorldPath(LevelResource.ROOT)
                    .resolve("cartridge_mod"));
            IMPORTS.clear();
        }
        return store;
    }

    /** The cartridge {@code player} has open at the writer, or null. */
    private static @Nullable CartridgeContents writerCart(ServerPlayer player) {
        // The cartridge is read from slot 0 of the open writer.
        if (!(player.containerMenu instanceof WriterMenu menu) || !menu.stillValid(player)) {
            return null;
        }
        CartridgeWriterBlockEntity writer = menu.writer();
        if (writer == null) {
            return null;
        }
        return CartridgeComponents.CARTRIDGE.get(writer.getItem(0));
    }

    // --- Battery saves -----------------------------------------------------

    /** Sends the cart's battery save to the player as a .sav file. */
    public static void onExport(SaveExportPayload payload, ServerPlayer player) {
        CartridgeContents cart = writerCart(player);
        if (cart == null) {
            reply(player, SaveFilePayload.FAILED, Component.translatable(
                    "cartridge_mod.writer.save.no_cart"));
            return;
        }
        Optional<byte[]> save = store(Compat.server(player)).readSram(cart.cartId());
        if (save.isEmpty()) {
            reply(player, SaveFilePayload.FAILED, Component.translatable(
                    "cartridge_mod.writer.save.none", cart.title()));
            return;
        }
        Services.NETWORK.sendToPlayer(player, new SaveFilePayload(
                SaveFilePayload.EXPORT, Component.empty(), cart.title() + ".sav", save.get()));
    }

    /**
     * Accepts one chunk of a battery-save upload.
     *
     * <p>The finished save is stored for the cartridge the writer holds
     * when the last chunk arrives, and only if that is still the menu and
     * cartridge the upload started with.
     */
    public static void onImport(SaveImportPayload payload, ServerPlayer player) {
        UUID id = player.getUUID();
        Import upload = IMPORTS.get(id);

        // An offset of 0 always starts over, so any earlier upload by this player is discarded
        // before the cart, permission and size checks run.
        if (payload.offset() == 0) {
            IMPORTS.remove(id);
            CartridgeContents cart = writerCart(player);
            if (cart == null) {
                reply(player, SaveFilePayload.FAILED, Component.translatable(
                        "cartridge_mod.writer.save.no_cart"));
                return;
            }
            if (!Compat.hasPermissionLevel(player,
                    CartridgeConfig.server().uploadPermissionLevel)) {
                reply(player, SaveFilePayload.FAILED, Component.translatable(
                        "cartridge_mod.writer.save.permission"));
                return;
            }
            // The total must lie in 1..MAX_SRAM because it sizes the buffer allocated below, so a
            // zero, negative or oversized total never gets that far.
            if (payload.total() <= 0 || payload.total() > SaveStore.MAX_SRAM) {
                reply(player, SaveFilePayload.FAILED, Component.translatable(
                        "cartridge_mod.writer.save.too_big", SaveStore.MAX_SRAM / 1024));
                return;
            }
            // The cast holds because writerCart only returns a cart for a WriterMenu. That menu
            // object is kept so completion can check it is still the one open. The counter is an
            // int array so the record's progress can change in place.
            upload = new Import((WriterMenu) player.containerMenu, cart.cartId(),
                    new byte[payload.total()], new int[1]);
            IMPORTS.put(id, upload);
        }

        // A chunk at a nonzero offset with no upload in progress is dropped without a reply.
        if (upload == null) {
            return;
        }
        int received = upload.received()[0];
        // Chunks must arrive in order without gaps, keep the announced total, and fit the
        // remaining space. The last test subtracts rather than adds so it cannot overflow. Any
        // mismatch abandons the whole upload.
        if (payload.offset() != received
                || payload.total() != upload.data().length
                || payload.data().length > upload.data().length - received) {
            IMPORTS.remove(id);
            reply(player, SaveFilePayload.FAILED, Component.translatable(
                    "cartridge_mod.writer.error.transfer"));
            return;
        }

        // The first chunk falls through to here in the same call. For example, a total of 8192
        // sent as two 4096-byte chunks leaves received at 4096 after the first chunk, then at
        // 8192, which completes the upload, after the second.
        System.arraycopy(payload.data(), 0, upload.data(), received, payload.data().length);
        upload.received()[0] = received + payload.data().length;
        if (upload.received()[0] < upload.data().length) {
            return;
        }
        IMPORTS.remove(id);

        // The writer is checked again because the player may have closed or switched menus, or the
        // slot may now hold another cartridge, while chunks were arriving.
        CartridgeContents cart = writerCart(player);
        if (player.containerMenu != upload.menu() || cart == null
                || !cart.cartId().equals(upload.cartId())) {
            reply(player, SaveFilePayload.FAILED, Component.translatable(
                    "cartridge_mod.writer.save.no_cart"));
            return;
        }
        try {
            // The write uses the cart id recorded at the start, which the check above has just
            // matched.
            store(Compat.server(player)).writeSram(cart.cartId(), upload.data());
        } catch (IOException e) {
            Cartridge.LOGGER.error("Couldn't store an imported battery save", e);
            reply(player, SaveFilePayload.FAILED, Component.translatable(
                    "cartridge_mod.writer.error.store", e.getMessage()));
            return;
        }
        Cartridge.LOGGER.info("{} imported a battery save onto \"{}\" ({})",
                player.getGameProfile().getName(), cart.title(), cart.cartId());
        reply(player, SaveFilePayload.IMPORTED, Component.translatable(
                "cartridge_mod.writer.save.imported", cart.title()));
    }

    /**
     * Drops the player's pending upload, if there is one, and sends nothing back.
     */
    public static void cancel(ServerPlayer player) {
        IMPORTS.remove(player.getUUID());
    }

    /**
     * Sends a status-only SaveFilePayload carrying the given state code and message.
     */
    private static void reply(ServerPlayer player, int state, Component message) {
        Services.NETWORK.sendToPlayer(player, SaveFilePayload.message(state, message));
    }

    /** An upload in progress. */
    private record Import(WriterMenu menu, UUID cartId, byte[] data, int[] received) {
    }
}
