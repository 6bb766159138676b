/*
 * Links a console to a TV in two clicks. The first click on a console stores its dimension and
 * anchor position on the held stack. A later click on a TV runs the link checks and, on success,
 * records the TV on the console and the console on the TV. Only the server changes state; the
 * client just reports success. The stored start also drives the foil glint and the tooltip line,
 * and a shift-use cancels it. Range and the per-console TV limit are read from the server config
 * on each use.
 */
package com.torrivio.cartridge.item;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.block.ConsoleBlock;
import com.torrivio.cartridge.block.DisplayBlock;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.blockentity.TvBlockEntity;
import com.torrivio.cartridge.config.CartridgeConfig;
import com.torrivio.cartridge.util.Compat;
import com.torrivio.cartridge.util.Use;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Links a console to a TV; one TV links to one console, and the console fans out to many. */
public class AvCableItem extends Item {
    public AvCableItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        // A click on any part of a console resolves to its anchor.
        if (level.getBlockState(pos).getBlock() instanceof ConsoleBlock console) {
            pos = console.anchor(level.getBlockState(pos), pos);
        }
        // Both tests use the anchor position. When a block passes both, the console branch below
        // runs first, so the click counts as a console click.
        boolean consoleHit = level.getBlockEntity(pos) instanceof ConsoleBlockEntity;
        DisplayBlock tv = DisplayBlock.of(level.getBlockState(pos));

        // Only console and TV blocks take part; anything else falls through to normal use.
        if (!consoleHit && tv == null) {
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS without touching the stack, so the component changes and
        // cable consumption happen only on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Clicking a console while a start is already stored overwrites it, so the console clicked
        // last is the one that gets linked.
        if (consoleHit) {
            CartridgeComponents.CABLE_START.set(stack, GlobalPos.of(level.dimension(), pos.immutable()));
            message(player, Component.translatable("cartridge_mod.cable.started", range()));
            return InteractionResult.CONSUME;
        }
        // The TV block entity sits at the anchor the TV resolves to. If none is found there, the
        // click is still consumed but nothing happens and no message is shown.
        BlockPos bottom = tv.anchor(level, pos, level.getBlockState(pos));
        if (level.getBlockEntity(bottom) instanceof TvBlockEntity tvEntity) {
            link(level, player, stack, bottom, tvEntity);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The checks run in a fixed order: a start is stored, the console still exists in this
     * dimension, the TV is not already on this console, the TV is in range, and the console is
     * under its cap. Each failure shows a message and returns without consuming the cable.
     */
    private void link(Level level, Player player, ItemStack stack, BlockPos tvPos, TvBlockEntity tv) {
        GlobalPos start = CartridgeComponents.CABLE_START.get(stack);
        if (start == null) {
            message(player, Component.translatable("cartridge_mod.cable.no_start"));
            return;
        }
        // A start in another dimension, or one whose console block entity is gone, is cleared. The
        // player then has to click a console again.
        if (!start.dimension().equals(level.dimension())
                || !(level.getBlockEntity(start.pos()) instanceof ConsoleBlockEntity console)) {
            CartridgeComponents.CABLE_START.remove(stack);
            message(player, Component.translatable("cartridge_mod.cable.console_gone"));
            return;
        }
        if (start.pos().equals(tv.console())) {
            message(player, Component.translatable("cartridge_mod.cable.already_linked"));
            return;
        }
        // Distance is measured between block centres. For example, a console at (0,64,0) and a TV
        // at (10,64,0) are 10.0 apart, which passes with a range of 10 because only a strictly
        // greater distance fails.
        if (Vec3.atCenterOf(start.pos()).distanceTo(Vec3.atCenterOf(tvPos)) > range()) {
            message(player, Component.translatable("cartridge_mod.cable.too_far", range()));
            return;
        }
        // The cap is checked against the console's current list before any unlinking. Re-linking a
        // TV to the same console never reaches this check, because the already_linked case
        // returned earlier.
        if (console.tvs().size() >= maxTvs()) {
            message(player, Component.translatable("cartridge_mod.cable.too_many", maxTvs()));
            return;
        }

        // A TV already linked to another console is unlinked first, and its old cable comes back.
        if (tv.console() != null) {
            // The replacement cable goes into the player's inventory if it fits. Otherwise it
            // drops at the TV block's integer coordinates, which also happens when there is no
            // player.
            DisplayBlock.unlink(level, tvPos, tv);
            ItemStack old = new ItemStack(this);
            if (player == null || !player.getInventory().add(old)) {
                Containers.dropItemStack(level, tvPos.getX(), tvPos.getY(), tvPos.getZ(), old);
            }
        }

        // Both sides of the link are written, so the console's TV list and the TV's back-reference
        // agree. The start is then cleared and exactly one cable is used up.
        console.addTv(tvPos);
        tv.setConsole(start.pos());
        CartridgeComponents.CABLE_START.remove(stack);
        Compat.consume(stack, 1, player);
        CartridgeSounds.play(level, tvPos, CartridgeSounds.CABLE_LINK, 0.8f);
        message(player, Component.translatable("cartridge_mod.cable.linked"));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The Use result from onUse is turned into the holder for the stack in the player's hand.
        return onUse(level, player, hand).held(player.getItemInHand(hand), level);
    }

    /** Shift-right-click with an unfinished link cancels it. */
    private Use onUse(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The component is removed only on the server, but both sides return SIDED so the hand use
        // registers on the client too.
        if (player.isSecondaryUseActive() && CartridgeComponents.CABLE_START.has(stack)) {
            if (!level.isClientSide) {
                CartridgeComponents.CABLE_START.remove(stack);
                message(player, Component.translatable("cartridge_mod.cable.cancelled"));
            }
            return Use.SIDED;
        }
        return Use.PASS;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The stack glints for as long as a link is pending.
        return CartridgeComponents.CABLE_START.has(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip(stack, tooltip::add, flag);
    }

    private void tooltip(ItemStack stack, Consumer<Component> tooltip, TooltipFlag flag) {
        GlobalPos start = CartridgeComponents.CABLE_START.get(stack);
        if (start != null) {
            BlockPos pos = start.pos();
            // The pending start's block coordinates are shown, but not its dimension.
            tooltip.accept(Component.translatable("cartridge_mod.cable.tooltip_linking",
                    pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GRAY));
        }
        ItemHelp.append(stack, tooltip);
    }

    private static void message(Player player, Component text) {
        // A null player, as a use context may give, gets no message.
        if (player != null) {
            Compat.overlay(player, text);
        }
    }

    private static int range() {
        return CartridgeConfig.server().cableRange;
    }

    private static int maxTvs() {
        return CartridgeConfig.server().maxTvsPerConsole;
    }
}
