/*
 * An item whose identity comes entirely from its CARTRIDGE component, with an empty cartridge when
 * the component is absent. shape maps the stored system to shell art, and create builds a burned
 * stack through GameMedia. The tooltip shows the system, a red warning when the replaceable
 * romMissing predicate reports the ROM bytes are absent, and, in advanced view, a shortened hash.
 */
package com.torrivio.cartridge.item;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A cartridge. Its ROM is identified by {@link CartridgeContents#romSha1}. */
public class CartridgeItem extends Item {
    /** Whether a ROM hash has no bytes available locally; false unless replaced. */
    public static Predicate<String> romMissing = sha -> false;

    /** The cartridge shell art per system. Other systems keep the generic shell. */
    public static final Map<String, String> SHAPES = Map.of(
        CartridgeContents.SNES, "cartridge_16bit",
        CartridgeContents.GENESIS, "cartridge_vortex",
        CartridgeContents.GAME_BOY, "cartridge_pocketron",
        CartridgeContents.GAME_BOY_DUAL, "cartridge_pocketron_dual",
        CartridgeContents.GAME_BOY_COLOR, "cartridge_pocketron_color",
        CartridgeContents.GAME_BOY_ADVANCE, "cartridge_advance",
        CartridgeContents.N64, "cartridge_64"
    );

    /** A cartridge's shell — detailed per system with art, generic otherwise. */
    public static String shape(ItemStack stack) {
        var contents = CartridgeComponents.CARTRIDGE.get(stack);
        // A stack with no component, or with a system missing from SHAPES such as nes, gets the
        // generic cartridge shell.
        return contents == null ? "cartridge" : SHAPES.getOrDefault(contents.system(), "cartridge");
    }

    public CartridgeItem(Properties properties) {
        super(properties);
    }

    /** A burned cartridge holding {@code contents}. */
    public static ItemStack create(CartridgeContents contents) {
        // The stack comes from GameMedia's cartridge media, so it counts as burned media rather
        // than a plain registered cartridge.
        return GameMedia.CARTRIDGE.create(contents);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                TooltipFlag flag) {
        tooltip(stack, tooltip::add, flag);
    }

    private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
        var contents = CartridgeComponents.CARTRIDGE.get(stack);
        if (contents == null) {
            // The empty case still appends the shared item help before returning early.
            tooltip.accept(Component.translatable("cartridge_mod.cartridge.empty").withStyle(ChatFormatting.GRAY));
            ItemHelp.append(stack, tooltip);
            return;
        }
        // The translation key is built from the stored id. For example, system gbc gives
        // cartridge_mod.cartridge.system.gbc.
        tooltip.accept(Component.translatable("cartridge_mod.cartridge.system." + contents.system())
                .withStyle(ChatFormatting.GRAY));
        // With the default predicate this warning never shows; it appears only after romMissing is
        // replaced.
        if (romMissing.test(contents.romSha1())) {
            tooltip.accept(Component.translatable("cartridge_mod.cartridge.missing").withStyle(ChatFormatting.RED));
        }
        if (flag.isAdvanced()) {
            // Only the first 12 characters of the hash are shown, so the hash must be at least 12
            // characters long; a 40-character SHA-1 shows its leading 12.
            tooltip.accept(Component.literal("ROM " + contents.romSha1().substring(0, 12))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        ItemHelp.append(stack, tooltip);
    }

}
