/*
 * Base for blocks that face horizontally. It adds FACING, faces the block toward the placer, and
 * routes vanilla item and empty-hand use to itemUse and emptyUse through Use conversions. Removal
 * is split into removing, which runs before super.onRemove while the block entity exists, and
 * removed, which runs after it. shapesByFacing rotates a north-facing outline into all four
 * horizontal directions.
 */
package com.torrivio.cartridge.block;

import com.torrivio.cartridge.util.Use;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared base for horizontally facing device blocks. */
public abstract class DeviceBlock extends HorizontalDirectionalBlock {

    protected DeviceBlock(Properties properties) {
        super(properties);
        // Unplaced or default states face north, matching the unrotated shapes.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Face the placing player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the player's horizontal direction so the front faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Item-on-block. Default consumes nothing. */
    protected Use itemUse(ItemStack stack, BlockState state, Level level, BlockPos pos,
                          Player player, InteractionHand hand, BlockHitResult hit) {
        return Use.EMPTY_HAND;
    }

    /** Empty-hand use. Default passes. */
    protected Use emptyUse(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return Use.PASS;
    }

    /** Called before the block is removed, while its block entity still exists. */
    protected void removing(BlockState state, Level level, BlockPos pos) {
    }

    /**
     * Public, final entry to removing for callers outside the class hierarchy.
     */
    public final void blockEntityRemoving(BlockState state, Level level, BlockPos pos) {
        removing(state, level, pos);
    }

    /** Called after the block is removed. */
    protected void removed(BlockState state, Level level, BlockPos pos) {
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return itemUse(stack, state, level, pos, player, hand, hit).itemOn(level);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return emptyUse(state, level, pos, player, hit).result(level);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // gone is false when only the state changes within the same block, such as a new FACING,
        // so contents are not dropped on rotation.
        boolean gone = !state.is(newState.getBlock());
        if (gone) removing(state, level, pos);
        // The superclass call is where the block entity is removed, so removing must come before
        // it and removed after it.
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (gone) removed(state, level, pos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Builds the four horizontal rotations of a north-facing shape once.
     */
    protected static Map<Direction, VoxelShape> shapesByFacing(VoxelShape north) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // A one-element array lets the lambda below accumulate the union, since it cannot
            // reassign a local variable.
            VoxelShape[] rotated = {Shapes.empty()};
            north.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
                var box = switch (facing) {
                    // Box coordinates here run from 0 to 1. A north box with x 0.1–0.3 and z 0–0.2
                    // becomes x 0.7–0.9 and z 0.8–1.0 facing south.
                    case SOUTH -> Shapes.box(1 - x2, y1, 1 - z2, 1 - x1, y2, 1 - z1);
                    case WEST -> Shapes.box(z1, y1, 1 - x2, z2, y2, 1 - x1);
                    case EAST -> Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2);
                    default -> Shapes.box(x1, y1, z1, x2, y2, z2);
                };
                rotated[0] = Shapes.or(rotated[0], box);
            });
            // optimize merges the separately added boxes into one simpler shape for each facing.
            shapes.put(facing, rotated[0].optimize());
        }
        return shapes;
    }
}
