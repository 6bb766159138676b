/*
 * A CRT television display block with a fixed three-box outline per facing. It also places its
 * screen and a row of cable jacks relative to its anchor and facing.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A CRT television.
 */
public class CrtTvBlock extends DisplayBlock {

    public static final MapCodec<CrtTvBlock> CODEC = simpleCodec(CrtTvBlock::new);

    /**
     * A north-facing body, a narrower back section, and a thin part on top, rotated per facing by
     * the base class.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(Shapes.or(
            box(1, 0, 0, 15, 13, 10),
            box(3, 2, 10, 13, 12, 15),
            box(3, 13, 4, 13, 16, 6)));

    public CrtTvBlock(Properties properties) { super(properties); }

    @Override
    protected MapCodec<CrtTvBlock> codec() { return CODEC; }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public Screen screen(BlockGetter level, BlockPos anchor, BlockState state) {
        // Describes the screen using the CRT style, placed from the anchor and current facing.
        return glass(anchor, state.getValue(FACING),
                4, 3, 14, 11, 0.7, Screen.Style.CRT);
    }

    /** Position of jack {@code index} on the set; jacks sit side by side in a row. */
    @Override
    public Vec3 jack(BlockGetter level, BlockPos anchor, BlockState state, int index, Vec3 console) {
        // Each jack index moves one sixteenth across, so index 0 sits at 7 and index 2 at 9, at
        // the same height and depth.
        return point(anchor, state.getValue(FACING), 7 + index, 4, 15);
    }
}
