/*
 * Runs client-only setup on NeoForge: registers the config screen and the extra item models, wires
 * the client event helper to the mod bus, then runs shared client init.
 */
package com.torrivio.cartridge.neoforge;

import com.torrivio.cartridge.client.CartridgeClient;
import com.torrivio.cartridge.client.CartridgeConfigScreen;
import com.torrivio.cartridge.client.ItemIcons;
import com.torrivio.cartridge.neoforge.platform.NeoForgeClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "cartridge_mod", dist = Dist.CLIENT)
public final class CartridgeNeoForgeClient {
  public CartridgeNeoForgeClient(IEventBus modBus, ModContainer container) {
    container.registerExtensionPoint(IConfigScreenFactory.class,
        (mod, parent) -> CartridgeConfigScreen.create(parent));
    // Each id from ItemIcons.models() is registered as a standalone model, so it is loaded and
    // baked with the regular models.
    modBus.addListener((ModelEvent.RegisterAdditional event) ->
        ItemIcons.models().forEach(id -> event.register(ModelResourceLocation.standalone(id))));
    // The lookup asks the model manager each time it is called, so it always sees the models of
    // the latest reload.
    ItemIcons.setLookup(id -> Minecraft.getInstance()
        .getModelManager().getModel(ModelResourceLocation.standalone(id)));
    NeoForgeClientEvents.attach(modBus);
    CartridgeClient.init();
  }
}
