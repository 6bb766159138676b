/*
 * Wires the mod's client side once at startup. It loads the client config, then registers block
 * entity renderers, item tints and menu screens with the platform's client events, and hooks the
 * tick, HUD, world render and disconnect callbacks. It then fills static hooks in common code with
 * client methods, so common network, item and block entity code can reach client-only handlers. It
 * ends by cleaning stale shared-memory entries with the "console-" prefix under the game
 * directory.
 */
package com.torrivio.cartridge.client;

import com.torrivio.cartridge.blockentity.CartridgeBlockEntities;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.emu.SharedMemory;
import com.torrivio.cartridge.item.CartridgeItem;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.HandheldItem;
import com.torrivio.cartridge.item.ItemHelp;
import com.torrivio.cartridge.menu.CartridgeMenus;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.platform.ClientEvents;
import com.torrivio.cartridge.platform.ClientServices;
import com.torrivio.cartridge.platform.Services;

import net.minecraft.client.Minecraft;

/** Client-side setup: renderers, screens, event hooks and network handlers. */
public final class CartridgeClient {

    private CartridgeClient() {}

    public static void init() {
        // Loaded before any renderer, screen, event or hook below is registered.
        CartridgeConfig.loadClient();
        final ClientEvents events = ClientServices.EVENTS;

        // renderers
        events.registerBlockEntityRenderer(CartridgeBlockEntities.CRT_TV, TvRenderer::new);
        events.registerBlockEntityRenderer(CartridgeBlockEntities.CONSOLE_8BIT, ConsoleRenderer::new);
        events.registerBlockEntityRenderer(CartridgeBlockEntities.CARTRIDGE_WRITER, WriterRenderer::new);

        // item tint
        events.registerItemColor(HandheldItem::tint,
                CartridgeItems.POCKETRON_COLOR, CartridgeItems.POCKETRON_ADVANCE,
                CartridgeItems.POCKETRON_ADVANCE_SP);

        // screens
        events.registerMenuScreen(CartridgeMenus.CONSOLE_8BIT, ConsoleScreen::new);
        events.registerMenuScreen(CartridgeMenus.CARTRIDGE_WRITER, WriterScreen::new);
        events.registerMenuScreen(CartridgeMenus.POCKETRON_ADAPTER, AdapterScreen::new);
        // The handheld menu reuses the same screen class as the 8-bit console.
        events.registerMenuScreen(CartridgeMenus.HANDHELD, ConsoleScreen::new);

        // per-client-tick stepping, play-mode input, and the dev self-test
        events.onTickEnd(() -> {
            // At each tick end these run in this fixed order: console stepping first, then
            // play-mode input, then the self-test.
            ClientConsoles.endTick();
            PlayMode.tick();
            DevSelfTest.tick();
        });
        events.onHudRender(PlayMode::renderHud);
        events.onRenderLevel(LinkCords::render);
        // Tear down per-server client state on disconnect so the next world, or the main menu,
        // starts clean.
        events.onDisconnect(() -> Minecraft.getInstance().execute(() -> {
            // Posted through execute, so this teardown runs on the client's main thread and not
            // inline in the disconnect callback.
            PlayMode.leave(false);
            ClientConsoles.clear();
            RomDownloads.clear();
            // Resets the server-synced config to null, along with the other per-server state.
            CartridgeConfig.setSynced(null);
            RomAvailability.clear();
        }));

        // platform-free indirections the common item/block-entity code calls into
        ConsoleBlockEntity.clientTicker = ClientConsoles::observe;
        ItemHelp.shiftDown = ClientCompat::shiftDown;
        CartridgeItem.romMissing = RomAvailability::missing;

        // wire the common payload hooks to their client handler
        CartridgeNetwork.onRomList = RomAvailability::onList;
        // Only the game and port fields of the enter-play-mode payload are passed on to
        // PlayMode.enter.
        CartridgeNetwork.onEnterPlayMode = p -> PlayMode.enter(p.game(), p.port());
        CartridgeNetwork.onUploadStatus = p -> {
            // Upload status, and save-file data below, are dropped unless a WriterScreen is the
            // screen currently open. The pattern match binds that screen for the call.
            if (Minecraft.getInstance().screen instanceof WriterScreen writer) writer.onStatus(p);
        };
        CartridgeNetwork.onRomData = RomDownloads::onData;
        CartridgeNetwork.onSaveFile = p -> {
            if (Minecraft.getInstance().screen instanceof WriterScreen writer) writer.onSaveFile(p);
        };
        CartridgeNetwork.onSession = ClientConsoles::deliver;

        // Runs last in init: the shared-memory directory is resolved from the platform's game
        // directory, and cleanStale is given the "console-" prefix.
        SharedMemory.cleanStale(SharedMemory.directory(Services.PLATFORM.gameDir()), "console-");
    }
}
