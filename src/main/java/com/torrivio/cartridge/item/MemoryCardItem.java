package com.torrivio.cartridge.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A memory card: holds one save, carried in the inventory. Its tooltip shows the title of
 * the saved game, or that the card is empty.
 */
public class MemoryCardItem extends Item {
    public MemoryCardItem(Properties properties) {
        super(properties);
    }

    /**
     * Checks the item type only, so an empty card also passes.
     */
    public static boolean isCard(ItemStack stack) {
        return stack.is(CartridgeItems.MEMORY_CARD.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip(stack, tooltip::add, flag);
    }

    private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
        // No component means the card holds no save. The saved title is shown as-is, not
        // translated.
        MemoryCardContents contents = CartridgeComponents.MEMORY_CARD.get(stack);
        tooltip.accept((contents == null
                ? Component.translatable("cartridge_mod.memory_card.empty")
                : Component.literal(contents.title()))
                .withStyle(ChatFormatting.GRAY));
        ItemHelp.append(stack, tooltip);
    }
}
