/*
 * Declares the mod's items as static suppliers, each registered through the platform registry
 * service when this class is loaded. The two helpers, block and item, pass a factory to the
 * registry, so each item is built only when the registry calls it. Each returned supplier then
 * goes through add, which appends it to a shared list in declaration order. init has an empty
 * body; calling it loads the class, which runs every field initializer and so every registration.
 * all exposes that list read-only.
 */
package com.torrivio.cartridge.item;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.block.CartridgeBlocks;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.platform.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class CartridgeItems {
    /**
     * Must stay declared above the supplier fields: static initializers run in textual order, and
     * add would otherwise append to a null list.
     */
    private static final List<Supplier<? extends Item>> ALL = new ArrayList<>();

    private CartridgeItems() {
    }

    /** Forces registration. */
    public static void init() {
    }

    /**
     * A read-only view rather than a copy, so it shows items added later, while callers cannot
     * change the list.
     */
    public static List<Supplier<? extends Item>> all() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * The id is ignored; each call returns fresh default properties, so a caller can chain
     * settings such as stacksTo onto its own instance.
     */
    public static Item.Properties properties(ResourceLocation id) {
        return new Item.Properties();
    }

    /**
     * Delegates to properties, so block items get the same fresh defaults as single items.
     */
    public static Item.Properties blockItemProperties(ResourceLocation id) {
        return properties(id);
    }

    // ---- block items --------------------------------------------

    private static Supplier<BlockItem> block(String name, Supplier<? extends Block> block) {
        // The raw Registry cast lets the generic service take the item registry. The block
        // supplier is resolved only inside the factory, so the block must already exist when the
        // registry runs it. Each block item is wrapped as a HelpBlockItem.
        return add(Services.REGISTRY.register((Registry) BuiltInRegistries.ITEM, name,
                () -> new ItemHelp.HelpBlockItem(block.get(), blockItemProperties(Cartridge.id(name)))));
    }

    /**
     * Because fields initialize in order, these block items come first in ALL, in this order,
     * ahead of the single items below.
     */
    public static final Supplier<BlockItem> CRT_TV = block("crt_tv", CartridgeBlocks.CRT_TV);
    public static final Supplier<BlockItem> FLATSCREEN_TV = block("flatscreen_tv", CartridgeBlocks.FLATSCREEN_TV);
    public static final Supplier<BlockItem> LARGE_FLATSCREEN_TV = block("large_flatscreen_tv", CartridgeBlocks.LARGE_FLATSCREEN_TV);
    public static final Supplier<BlockItem> DISPLAY_PANEL = block("display_panel", CartridgeBlocks.DISPLAY_PANEL);
    public static final Supplier<BlockItem> CONSOLE_8BIT = block("console_8bit", CartridgeBlocks.CONSOLE_8BIT);
    public static final Supplier<BlockItem> CONSOLE_16BIT = block("console_16bit", CartridgeBlocks.CONSOLE_16BIT);
    public static final Supplier<BlockItem> CONSOLE_VORTEX = block("console_vortex", CartridgeBlocks.CONSOLE_VORTEX);
    public static final Supplier<BlockItem> CONSOLE_64 = block("console_64", CartridgeBlocks.CONSOLE_64);
    public static final Supplier<BlockItem> CARTRIDGE_WRITER = block("cartridge_writer", CartridgeBlocks.CARTRIDGE_WRITER);

    // ---- single items -------------------------------------------

    private static <T extends Item> Supplier<T> item(String name, Function<Item.Properties, T> factory, int maxStack) {
        // The stack limit is set before the factory sees the properties; for example
        // blank_cartridge is built with stacksTo(16) and cartridge with stacksTo(1).
        return add(Services.REGISTRY.register((Registry) BuiltInRegistries.ITEM, name,
                () -> factory.apply(properties(Cartridge.id(name)).stacksTo(maxStack))));
    }

    /**
     * Returns the same supplier it records, so registering and listing happen in one expression.
     */
    private static <T extends Item> Supplier<T> add(Supplier<T> item) {
        ALL.add(item);
        return item;
    }

    public static final Supplier<Item> BLANK_CARTRIDGE = item("blank_cartridge", ItemHelp.HelpItem::new, 16);

    public static final Supplier<CartridgeItem> CARTRIDGE = item("cartridge", CartridgeItem::new, 1);
    public static final Supplier<Item> CONTROLLER_8BIT = item("controller_8bit", ItemHelp.HelpItem::new, 1);
    public static final Supplier<Item> LIGHT_GUN = item("light_gun", ItemHelp.HelpItem::new, 1);
    public static final Supplier<Item> CONTROLLER_16BIT = item("controller_16bit", ItemHelp.HelpItem::new, 1);
    public static final Supplier<Item> MOUSE_16BIT = item("mouse_16bit", ItemHelp.HelpItem::new, 1);
    public static final Supplier<Item> CONTROLLER_VORTEX = item("controller_vortex", ItemHelp.HelpItem::new, 1);
    public static final Supplier<Item> CONTROLLER_64 = item("controller_64", ItemHelp.HelpItem::new, 1);

    /**
     * The four handhelds share one class but differ in ConsoleKind and body colour. The original
     * passes NOT_DYEABLE, so its tint stays white, and the Advance SP reuses the POCKETRON_ADVANCE
     * kind with its own colour.
     */
    public static final Supplier<HandheldItem> POCKETRON = item("pocketron",
            p -> new HandheldItem(p, ConsoleKind.POCKETRON, HandheldItem.NOT_DYEABLE), 1);
    public static final Supplier<HandheldItem> POCKETRON_COLOR = item("pocketron_color",
            p -> new HandheldItem(p, ConsoleKind.POCKETRON_COLOR, HandheldItem.DEFAULT_COLOR), 1);
    public static final Supplier<HandheldItem> POCKETRON_ADVANCE = item("pocketron_advance",
            p -> new HandheldItem(p, ConsoleKind.POCKETRON_ADVANCE, HandheldItem.ADVANCE_COLOR), 1);
    public static final Supplier<HandheldItem> POCKETRON_ADVANCE_SP = item("pocketron_advance_sp",
            p -> new HandheldItem(p, ConsoleKind.POCKETRON_ADVANCE, HandheldItem.ADVANCE_SP_COLOR), 1);
    public static final Supplier<PocketronAdapterItem> POCKETRON_ADAPTER = item("pocketron_adapter", PocketronAdapterItem::new, 1);
    public static final Supplier<Item> LINK_CABLE = item("link_cable", ItemHelp.HelpItem::new, 16);
    public static final Supplier<AvCableItem> AV_CABLE = item("av_cable", AvCableItem::new, 16);
    public static final Supplier<MemoryCardItem> MEMORY_CARD = item("memory_card", MemoryCardItem::new, 1);

}
