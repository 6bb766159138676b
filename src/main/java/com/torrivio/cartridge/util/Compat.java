package com.torrivio.cartridge.util;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Thin wrappers around Minecraft member access and helpers, kept in one place.
 */
public final class Compat {
    private Compat() {}

    // ───────── Player / level ─────────

    /** The level the player is currently in. */
    public static ServerLevel level(ServerPlayer player) {
        return player.serverLevel();
    }

    /** The server, via the player's current level. */
    public static MinecraftServer server(ServerPlayer player) {
        return level(player).getServer();
    }

    // ───────── Inventory member fields ─────────

    public static int selectedSlot(Inventory inv) {
        return inv.selected;
    }

    public static void setSelectedSlot(Inventory inv, int slot) {
        // The slot is stored as given; callers must pass a hotbar index, 0 to 8 in vanilla.
        inv.selected = slot;
    }

    public static List<ItemStack> mainItems(Inventory inv) {
        // Returns the inventory's own list, not a copy, so changes to it change the inventory.
        return inv.items;
    }

    // ───────── Colors ─────────

    /** The color with full alpha. */
    public static int opaque(int rgb) {
        // Forces the top byte to 0xFF and keeps the rest, so 0x336699 becomes 0xFF336699.
        return FastColor.ARGB32.opaque(rgb);
    }

    // ───────── Permission checks ─────────

    public static boolean hasPermissionLevel(ServerPlayer player, int level) {
        return player.hasPermissions(level);
    }

    // ───────── Item components ─────────

    /** The dye color, or the fallback when DataComponents.DYED_COLOR is absent. */
    public static int dye(ItemStack stack, int fallback) {
        return DyedItemColor.getOrDefault(stack, fallback);
    }

    /** Sets the dye color, shown in the tooltip. */
    public static void setDye(ItemStack stack, int rgb) {
        // The true flag makes the color show in the tooltip; this replaces any dye already set.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb, true));
    }

    /** Sets the item's default name component. */
    public static void setItemName(ItemStack stack, Component name) {
        stack.set(DataComponents.ITEM_NAME, name);
    }

    /** Copies an explicit rename onto another stack, if the source carries one. */
    public static void copyCustomName(ItemStack source, ItemStack target) {
        // A source without a rename leaves the target's current name in place.
        if (source.has(DataComponents.CUSTOM_NAME)) {
            target.set(DataComponents.CUSTOM_NAME, source.get(DataComponents.CUSTOM_NAME));
        }
    }

    // ───────── Stack handling ─────────

    public static ItemStack takeOne(ItemStack stack, Player player) {
        // Takes one item on the player's behalf and returns it as its own stack of one.
        return stack.consumeAndReturn(1, player);
    }

    /** Consumes the given amount from the stack on behalf of the player. */
    public static void consume(ItemStack stack, int amount, Player player) {
        stack.consume(amount, player);
    }

    /** Drops the stack from the player. */
    public static void drop(Player player, ItemStack stack) {
        player.drop(stack, false);
    }

    /** Shows the text in the player's action bar. */
    public static void overlay(Player player, Component text) {
        // The true flag sends the text to the action bar; false would put it in chat.
        player.displayClientMessage(text, true);
    }

    /** A click event that runs the given command. */
    public static ClickEvent runCommand(String command) {
        return new ClickEvent(ClickEvent.Action.RUN_COMMAND, command);
    }

    /** A hover event that shows the given text. */
    public static HoverEvent showText(Component text) {
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT, text);
    }
}
