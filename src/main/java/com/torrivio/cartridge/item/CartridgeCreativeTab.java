package com.torrivio.cartridge.item;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The Cartridge creative tab, filled from {@link CartridgeItems}. */
public final class CartridgeCreativeTab {
    /** Add-ons ({@link #addItems}) for content that registers outside {@link CartridgeItems}. */
    private static final List<Consumer<CreativeModeTab.Output>> ADD_ONS = new ArrayList<>();

    private CartridgeCreativeTab() {
    }

    public static void init() {
        // The tab contents are built by the lambda below each time the game fills the tab.
        Services.REGISTRY.creativeTab(Cartridge.id("main"),
                Component.translatable("itemGroup.cartridge_mod"),
                () -> new ItemStack(CartridgeItems.CONSOLE_8BIT.get()),
                output -> {
                    // Burned media is left out of the tab.
                    CartridgeItems.all().forEach(item -> {
                        // Burned media carries per-copy contents, so a blank entry would be
                        // meaningless.
                        if (!GameMedia.isBurned(item.get())) {
                            output.accept(item.get());
                        }
                    });
                    // Add-ons follow the registered items, in the order addItems was called.
                    ADD_ONS.forEach(items -> items.accept(output));
                });
    }

    /** Adds items to the tab, for content that registers outside {@link CartridgeItems}. */
    public static void addItems(Consumer<CreativeModeTab.Output> items) {
        ADD_ONS.add(items);
    }
}
