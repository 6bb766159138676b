/*
 * A block whose block entity holds the writer's contents: it supplies a shape per facing, creates
 * a CartridgeWriterBlockEntity for each placed block, opens that entity's menu on an empty-hand
 * use, and has the entity drop its contents when the block is removed. emptyUse and removing are
 * hooks declared by DeviceBlock.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;
import com.torrivio.cartridge.util.Use;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Cartridge Writer. Using it with an empty hand opens its menu; breaking it drops
 * its contents.
 */
public class CartridgeWriterBlock extends DeviceBlock implements EntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<CartridgeWriterBlock> CODEC = simpleCodec(CartridgeWriterBlock::new);

    /**
     * Coordinates are in sixteenths of a block; the second box sits on top of the 6-high body and
     * is one sixteenth tall.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(Shapes.or(
            box(1, 0, 2, 15, 6, 14),   // body
            box(1.75, 6, 3, 11, 7, 10)
    ));

    public CartridgeWriterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<CartridgeWriterBlock> codec() {
        return CODEC;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CartridgeWriterBlockEntity(pos, state);
    }

    @Override
    protected Use emptyUse(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // If no writer block entity is found at pos, the use passes on unhandled.
        if (level.getBlockEntity(pos) instanceof CartridgeWriterBlockEntity writer) {
            // Only the server opens the menu, but both sides return SIDED so they agree on the
            // result.
            if (!level.isClientSide) {
                player.openMenu(writer);
            }
            return Use.SIDED;
        }
        return Use.PASS;
    }

    @Override
    protected void removing(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CartridgeWriterBlockEntity writer) {
            // Skipped when the block entity is already gone or is of another type.
            writer.drop(level, pos);
        }
    }
}
