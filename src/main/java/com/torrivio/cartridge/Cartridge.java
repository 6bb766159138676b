/*
 * Boots the mod from init: it logs the loader, loads the server config, then calls each
 * registration class's init in turn, and hooks server stop to reset the netplay session, save and
 * ROM server state. The shown CartridgeBlocks and CartridgeSounds init methods are empty, so
 * calling them only loads those classes, which runs their static register calls. id builds the
 * namespaced ids those registrations use.
 */
package com.torrivio.cartridge;

import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.blockentity.CartridgeBlockEntities;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.item.CartridgeComponents;
import com.torrivio.cartridge.item.CartridgeCreativeTab;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.item.Handhelds;
import com.torrivio.cartridge.menu.CartridgeMenus;
import com.torrivio.cartridge.net.CartridgeNetwork;
import com.torrivio.cartridge.netplay.NetSessions;
import com.torrivio.cartridge.platform.Services;
import com.torrivio.cartridge.rom.RomServer;
import com.torrivio.cartridge.save.SaveServer;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point. Loader-specific work is delegated to {@link Services#PLATFORM};
 * everything else here is loader-agnostic.
 */
public final class Cartridge {

    /**
     * Namespace for every id built by id(); changing it renames all registered blocks and sounds.
     */
    public static final String MOD_ID = "cartridge_mod";
    public static final String MOD_NAME = "Cartridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    private Cartridge() {
    }

    public static void init() {
        // The suffix is " (development)" only in a development environment, otherwise empty.
        LOGGER.info("{} loading on {}{}", MOD_NAME, Services.PLATFORM.loaderName(),
                Services.PLATFORM.isDevelopmentEnvironment() ? " (development)" : "");
        CartridgeConfig.loadServer();
        CartridgeComponents.init();
        CartridgeBlocks.init();
        CartridgeItems.init();
        CartridgeBlockEntities.init();
        CartridgeMenus.init();
        CartridgeSounds.init();
        CartridgeCreativeTab.init();
        CartridgeNetwork.init();
        Handhelds.init();
        // Per-server state must not leak across world loads inside one JVM.
        Services.PLATFORM.onServerStopped(() -> {
            NetSessions.reset();
            SaveServer.reset();
            RomServer.reset();
        });
    }

    /** Builds a mod-namespaced id. */
    public static ResourceLocation id(String path) {
        // For example id("crt_tv") gives cartridge_mod:crt_tv; a path with characters not allowed
        // in resource paths makes this throw.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
