package com.torrivio.cartridge.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * The hold-shift help. Lang keys {@code <namespace>.help.<item>.1 .2 ...}, with
 * the line count per item kept here.
 */
public final class ItemHelp {

    /** True while shift is held - wired from the client, false by default. */
    public static BooleanSupplier shiftDown = () -> false;

    /** Own item path, or full id for others -> line count. Static baseline here; the rest from {@link #register}. */
    private static final Map<String, Integer> LINES = new ConcurrentHashMap<>(Map.ofEntries(
            Map.entry("crt_tv", 2), Map.entry("flatscreen_tv", 2), Map.entry("large_flatscreen_tv", 2),
            Map.entry("display_panel", 3),
            Map.entry("console_8bit", 3), Map.entry("console_16bit", 3),
            Map.entry("controller_16bit", 2), Map.entry("mouse_16bit", 2),
            Map.entry("console_vortex", 3), Map.entry("controller_vortex", 2),
            Map.entry("console_64", 3), Map.entry("controller_64", 2),
            Map.entry("pocketron", 3), Map.entry("pocketron_color", 3), Map.entry("pocketron_advance", 3), Map.entry("pocketron_advance_sp", 3), Map.entry("pocketron_adapter", 2),
            Map.entry("link_cable", 2), Map.entry("cartridge_writer", 2),
            Map.entry("blank_cartridge", 1), Map.entry("cartridge", 2),
            Map.entry("controller_8bit", 3), Map.entry("light_gun", 2), Map.entry("av_cable", 2),
            Map.entry("memory_card", 2)));

    private ItemHelp() {
    }

    /** For addon items whose help lives in their own lang keys. */
    public static void register(ResourceLocation item, int lines) {
        // Keyed by the full id; registering the same item again replaces its count. An id in the
        // cartridge_mod namespace is never read from here, since own items are looked up by path.
        LINES.put(item.toString(), lines);
    }

    /** Append the shift-help (or the one-line nudge) to a tooltip; no-op when the item has none. */
    public static void append(ItemStack stack, Consumer<Component> tooltip) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // own items are keyed by path, others by their full id
        boolean own = id.getNamespace().equals("cartridge_mod");
        // cartridge_mod:link_cable looks up "link_cable" and gets 2; an addon item looks up its
        // full "namespace:path".
        int lines = LINES.getOrDefault(own ? id.getPath() : id.toString(), 0);
        // Items with no entry get nothing, not even the shift nudge.
        if (lines == 0) return;
        // Builds keys like cartridge_mod.help.link_cable.1 and .2.
        String item = id.getNamespace() + ".help." + id.getPath();
        // Without shift, only the one-line nudge shows.
        if (!shiftDown.getAsBoolean()) {
            tooltip.accept(Component.translatable("cartridge_mod.help.hold_shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Lines are numbered from 1 up to the count, inclusive.
        for (int i = 1; i <= lines; i++) {
            tooltip.accept(Component.translatable(item + "." + i).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Base item with the help hook. */
    public static class HelpItem extends Item {
        /**
         * An item whose tooltip gets the shift-help; the tooltip flag is passed through but
         * unused.
         */
        public HelpItem(Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip(stack, tooltip::add, flag);
        }

        private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
            ItemHelp.append(stack, tooltip);
        }
    }

    /** Block item with the help hook. */
    public static class HelpBlockItem extends BlockItem {
        /**
         * A block item whose tooltip gets the shift-help, same as HelpItem.
         */
        public HelpBlockItem(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip(stack, tooltip::add, flag);
        }

        private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
            ItemHelp.append(stack, tooltip);
        }
    }
}
