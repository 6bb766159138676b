package com.torrivio.cartridge.util;

import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * How an item use resolves, mapped onto each of vanilla's result types.
 */
public enum Use {
    PASS, FAIL, SUCCESS,
    /** Success on the client, consume on the server. */
    SIDED,
    CONSUME,
    /** Skips the block's default interaction when used on a block. */
    TO_ITEM,
    /** Passes; in {@link #legacy} the main hand falls back to the empty-hand use. */
    EMPTY_HAND;

    public InteractionResult result(Level world) {
        return switch (this) {
            // TO_ITEM and EMPTY_HAND differ from PASS only in itemOn and legacy; here all three
            // pass.
            case PASS, TO_ITEM, EMPTY_HAND -> InteractionResult.PASS;
            case FAIL -> InteractionResult.FAIL;
            case SUCCESS -> InteractionResult.SUCCESS;
            // The level's side decides: SUCCESS on the client, CONSUME on the server, so pass the
            // level the use runs in.
            case SIDED -> InteractionResult.sidedSuccess(world.isClientSide());
            case CONSUME -> InteractionResult.CONSUME;
        };
    }

    /** Result for using the item on a block; TO_ITEM skips the block's default interaction. */
    public ItemInteractionResult itemOn(Level world) {
        return switch (this) {
            case PASS -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            case FAIL -> ItemInteractionResult.FAIL;
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case SIDED -> ItemInteractionResult.sidedSuccess(world.isClientSide());
            case CONSUME -> ItemInteractionResult.CONSUME;
            case TO_ITEM -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
            // EMPTY_HAND lets the block's default interaction run, just like PASS.
            case EMPTY_HAND -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    public InteractionResultHolder<ItemStack> held(ItemStack held, Level world) {
        return switch (this) {
            case PASS, TO_ITEM, EMPTY_HAND -> InteractionResultHolder.pass(held);
            case FAIL -> InteractionResultHolder.fail(held);
            case SUCCESS -> InteractionResultHolder.success(held);
            case SIDED -> InteractionResultHolder.sidedSuccess(held, world.isClientSide());
            case CONSUME -> InteractionResultHolder.consume(held);
        };
    }

    /**
     * Returns the item's result, unless it is PASS or EMPTY_HAND: then the main hand
     * falls back to the empty-hand use and the off hand passes.
     */
    public static InteractionResult legacy(
        Use fromItem, InteractionHand hand, Level world, Supplier<Use> fromEmptyHand
    ) {
        // The supplier is called only for the main hand, so the off hand never triggers the
        // empty-hand use, and it runs at most once per call.
        if(fromItem == EMPTY_HAND || fromItem == PASS) {
            return hand == InteractionHand.MAIN_HAND
                    ? fromEmptyHand.get().result(world)
                    : InteractionResult.PASS;
        }
        return fromItem.result(world);
    }
}
