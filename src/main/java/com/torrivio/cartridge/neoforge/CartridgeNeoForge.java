/*
 * Runs the shared mod setup on NeoForge, then hooks the registry and network helpers onto the mod
 * bus.
 */
package com.torrivio.cartridge.neoforge;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.neoforge.platform.NeoForgeNetworkHelper;
import com.torrivio.cartridge.neoforge.platform.NeoForgeRegistryHelper;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/** NeoForge entry point; the mod's setup lives in shared code. */
@Mod("cartridge_mod")
public final class CartridgeNeoForge {
  public CartridgeNeoForge(IEventBus modBus, ModContainer container) {
    // Order matters: the registry helper's attach hooks up only registers that exist when it runs,
    // so registrations made during init must come first.
    Cartridge.init();
    NeoForgeRegistryHelper.attach(modBus);
    NeoForgeNetworkHelper.attach(modBus);
  }
}
