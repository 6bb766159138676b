package com.torrivio.cartridge.menu;

import com.torrivio.cartridge.platform.Services;

import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;

/**
 * The menus this mod opens.
 */
public final class CartridgeMenus {
    /**
     * Each factory is the client-side constructor, used when the server opens the menu.
     */
    public static final Supplier<MenuType<ConsoleMenu>> CONSOLE_8BIT = Services.REGISTRY.registerMenu(
            "console_8bit", ConsoleMenu::new);

    /** The handheld: same menu, but with three slots. */
    public static final Supplier<MenuType<ConsoleMenu>> HANDHELD = Services.REGISTRY.registerMenu(
            "handheld", ConsoleMenu::handheld);

    /** The Pocketron adapter's one-slot menu. */
    public static final Supplier<MenuType<AdapterMenu>> POCKETRON_ADAPTER = Services.REGISTRY.registerMenu(
            "pocketron_adapter", AdapterMenu::new);

    /** The cartridge writer. */
    public static final Supplier<MenuType<WriterMenu>> CARTRIDGE_WRITER = Services.REGISTRY.registerMenu(
            "cartridge_writer", WriterMenu::new);

    private CartridgeMenus() {}

    /**
     * Calling this loads the class, which runs the registrations in the fields above.
     */
    public static void init() {
        // Registration happens through the holders above.
    }
}
