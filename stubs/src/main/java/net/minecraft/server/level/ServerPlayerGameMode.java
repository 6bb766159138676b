// Stand-in for Minecraft's ServerPlayerGameMode: what happens when a player uses or breaks things.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    /** Right-click into the air: the item's own use; the hand takes the stack the use hands back. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        // Unlike the game, this does not pass while the item is on cooldown and does not restore
        // the count in creative.
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack after = result.getObject();
        if (after == stack && after.getCount() == count) return result.getResult();
        if (result.getResult() == InteractionResult.FAIL) return result.getResult();
        if (after != stack) player.setItemInHand(hand, after);
        if (after.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result.getResult();
    }

    /**
     * Right-click on a block: unless sneaking with something in hand, the block answers the item first
     * and, when it passes to its default, the empty-hand use (main hand only); then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemInteractionResult onBlock = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (isCreative()) stack.setCount(count);
        return result;
    }

    /** Breaks the block as the player: the block's warning, then removal (with its hooks); no loot tables here. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) return false;
        Block block = state.getBlock();
        block.playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }
}
