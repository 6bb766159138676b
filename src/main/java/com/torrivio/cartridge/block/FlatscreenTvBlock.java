/*
 * Places a one-block TV whose mount is fixed at placement from the clicked face, then drives its
 * outline, picture quad and cable points from the facing and mount pair in its state. Placement
 * goes through placed, which sets both properties; getShape, screen and jack each branch on the
 * mount and rotate fixed pixel coordinates by the facing with the helpers from DisplayBlock. It
 * keeps the inherited anchor, so the anchor passed to screen and jack is the TV's own position.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A flat-panel TV, standing on a foot or hung on a wall.
 *
 * <p>State is {@link DeviceBlock#FACING} and {@link #MOUNT}. Clicking the side of a block hangs it
 * on the wall; clicking a top or bottom face stands it up facing the player.
 */
public class FlatscreenTvBlock extends DisplayBlock {

    public static final MapCodec<FlatscreenTvBlock> CODEC = simpleCodec(FlatscreenTvBlock::new);

    public static final EnumProperty<DisplayMount> MOUNT = EnumProperty.create("mount", DisplayMount.class);

    /**
     * Pixel boxes modelled once and mapped per facing by shapesByFacing: panel, rear housing,
     * neck, and the foot the TV stands on.
     */
    private static final Map<Direction, VoxelShape> STAND = shapesByFacing(Shapes.or(
        box(0.5, 3, 7, 15.5, 15, 8),
        box(4, 5, 8, 12, 12, 9.5),
        box(7, 1, 8.25, 9, 5, 9.25),
        box(3.5, 0, 5, 12.5, 1, 11)                                     // foot
    ));

    /**
     * The panel sits at the back of the block, from depth 14.4 to 15.5, with a small bracket box
     * behind it reaching the block's back face.
     */
    private static final Map<Direction, VoxelShape> WALL = shapesByFacing(Shapes.or(
        box(0.5, 2, 14.4, 15.5, 14, 15.5),
        box(4, 4, 15.5, 12, 12, 16)
    ));

    public FlatscreenTvBlock(final BlockBehaviour.Properties properties) {
        super(properties);

        // LIT is already false from DisplayBlock's constructor, so only MOUNT is added to that
        // default here.
        registerDefaultState(defaultBlockState().setValue(MOUNT, DisplayMount.STAND));
    }

    @Override
    protected MapCodec<FlatscreenTvBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(MOUNT);
    }

    /**
     * A side face hangs the TV facing out of that face, so clicking a block's east side gives
     * FACING east and MOUNT WALL; a top or bottom face stands it facing opposite the player's look
     * direction.
     */
    static BlockState placed(final BlockState state, final BlockPlaceContext context) {
        final Direction face = context.getClickedFace();

        if (face.getAxis().isHorizontal()) {
            return state.setValue(FACING, face).setValue(MOUNT, DisplayMount.WALL);
        }

        return state
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(MOUNT, DisplayMount.STAND);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        return placed(defaultBlockState(), context);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return (state.getValue(MOUNT) == DisplayMount.WALL ? WALL : STAND).get(state.getValue(FACING));
    }

    @Override
    public Screen screen(final BlockGetter level, final BlockPos anchor, final BlockState state) {
        final Direction facing = state.getValue(FACING);

        // Each quad spans x 1 to 15 and sits 0.05 pixel in front of its panel's front (14.4 wall,
        // 7 stand).
        return state.getValue(MOUNT) == DisplayMount.WALL
            ? glass(anchor, facing, 1, 3, 15, 13.5, 14.35, Screen.Style.FLAT)
            : glass(anchor, facing, 1, 4, 15, 14.5, 6.85, Screen.Style.FLAT);
    }

    @Override
    public Vec3 jack(final BlockGetter level, final BlockPos anchor, final BlockState state, final int channelIndex, final Vec3 console) {
        // Channels sit side by side, one pixel apart, low on the back of the TV.
        final Direction facing = state.getValue(FACING);

        // Channel 0 is at x 7 and channel 1 at x 8; the depths 15 and 9.5 lie on the back of the
        // panel or housing for each mount.
        return state.getValue(MOUNT) == DisplayMount.WALL
            ? point(anchor, facing, 7 + channelIndex, 2, 15)
            : point(anchor, facing, 7 + channelIndex, 6, 9.5);
    }

}
