/*
 * Opens a one-slot menu for the adapter held in a hand, and answers which stacks the adapter
 * accepts and what game it holds. fits admits only cartridge items whose system is "gb" or
 * "gb_dual"; AdapterMenu uses it for both slot placement and shift-click. game looks through an
 * adapter to the cartridge in its slot, and the tooltip shows that game's title or an empty
 * message.
 */
package com.torrivio.cartridge.item;

import com.torrivio.cartridge.menu.AdapterMenu;
import com.torrivio.cartridge.util.Compat;
import com.torrivio.cartridge.util.Use;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Pocketron adapter: using it opens a one-slot screen that takes a GB or GB (dual
 * system) cartridge.
 */
public class PocketronAdapterItem extends Item {
    public PocketronAdapterItem(Properties properties) {
        super(properties);
    }

    public static boolean isAdapter(ItemStack stack) {
        return stack.is(CartridgeItems.POCKETRON_ADAPTER.get());
    }

    /** Take either Gameboy cartridge — plain or dual. Everything else doesn't fit. */
    public static boolean fits(ItemStack stack) {
        // Only the cartridge item type has its component read; every other item gets null and is
        // rejected below.
        CartridgeContents contents = stack.is(CartridgeItems.CARTRIDGE.get())
                ? CartridgeComponents.CARTRIDGE.get(stack) : null;
        // The literals are on the left, so a null system gives false instead of throwing.
        return contents != null && ("gb".equals(contents.system())
                || "gb_dual".equals(contents.system()));
    }

    /** The cartridge in the adapter's one slot. */
    public static ItemStack cartridge(ItemStack adapter) {
        // Reads the adapter's stored contents as a one-slot list and returns its first entry.
        return CartridgeComponents.contents(adapter, 1).get(0);
    }

    /** The burned game in an adapter's slot, or in the stack itself. */
    @Nullable
    public static CartridgeContents game(ItemStack stack) {
        // An adapter is replaced by its slot's cartridge; any other stack is inspected as it is.
        // The result is null unless GameMedia reports a burned game.
        if (isAdapter(stack)) stack = cartridge(stack);
        return GameMedia.ofBurned(stack).isPresent()
                ? CartridgeComponents.CARTRIDGE.get(stack) : null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                  InteractionHand hand) {
        // The Use from onUse is turned into the hand's result holder for the held stack.
        return onUse(level, player, hand).held(player.getItemInHand(hand), level);
    }

    private Use onUse(Level level, Player player,
                      InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The menu is opened only on the server; both sides return Use.SIDED.
        if (!level.isClientSide) {
            // The menu needs the adapter's inventory index: the selected hotbar slot for the main
            // hand, or Inventory.SLOT_OFFHAND for the off hand.
            int slot = hand == InteractionHand.MAIN_HAND
                    ? Compat.selectedSlot(player.getInventory())
                    : Inventory.SLOT_OFFHAND;
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new AdapterMenu(id, inventory, slot), stack.getHoverName()));
        }
        return Use.SIDED;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip(stack, tooltip::add, flag);
    }

    private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
        // Null means no burned game, so an adapter with a blank cartridge also shows the empty
        // message.
        CartridgeContents game = game(stack);
        tooltip.accept((game == null
                ? Component.translatable("cartridge_mod.pocketron_adapter.empty")
                : Component.literal(game.title())).withStyle(ChatFormatting.GRAY));
        ItemHelp.append(stack, tooltip);
    }
}
