package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A flatscreen three blocks wide and two blocks tall, built from six parts. Each part is a
 * {@link DisplayBlock} with its grid position in the block state ({@link #COLUMN}, {@link #ROW}).
 * The main part (column 1, row 0) holds the block entity and anchors the screen and the jack.
 * It can stand on its foot or hang on a {@link DisplayMount#WALL}.
 */
public class LargeFlatscreenTvBlock extends DisplayBlock {
    /**
     * (none)
     */
    public static final MapCodec<LargeFlatscreenTvBlock> CODEC = simpleCodec(LargeFlatscreenTvBlock::new);

    /** Which of the three columns this part is in; column 1 is the main part's. */
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 2);
    /** Which row this part is in: 0 the bottom, 1 the top. */
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 1);

    /**
     * Pixel boxes for the whole model as {x1, y1, z1, x2, y2, z2} in the main part's block. An x
     * below 0 or above 16 reaches into a side column, and a y above 16 reaches into the top row.
     */
    private static final double[][] STAND_BOXES = {
            {-10.5, 3.5, 7.0, 26.5, 32.0, 8.0},   // screen frame
            {-4.0, 8.0, 8.0, 20.0, 28.0, 9.5},     // back panel
            {6.0, 1.0, 8.25, 10.0, 6.0, 9.5},      // stand
            {0.0, 0.0, 4.0, 16.0, 1.0, 12.0}       // foot
    };
    private static final double[][] WALL_BOXES = {
            {-10.5, 1.75, 14.4, 26.5, 30.25, 15.5},
            {-4.0, 6.0, 15.5, 20.0, 26.0, 16.0}
    };

    /** Shapes by mount, column and row, each keyed by facing. */
    private static final Map<Direction, VoxelShape>[][][] SHAPES = new Map[2][3][2];

    static {
        // The first dimension of SHAPES is 2, so DisplayMount must have exactly two values,
        // indexed by ordinal.
        for (DisplayMount mount : DisplayMount.values()) {
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    SHAPES[mount.ordinal()][column][row] = shapesByFacing(
                            partShape(mount == DisplayMount.WALL ? WALL_BOXES : STAND_BOXES, column, row));
                }
            }
        }
    }

    public LargeFlatscreenTvBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FlatscreenTvBlock.MOUNT, DisplayMount.STAND)
                .setValue(COLUMN, 1).setValue(ROW, 0));
    }

    @Override
    protected MapCodec<LargeFlatscreenTvBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FlatscreenTvBlock.MOUNT, COLUMN, ROW);
    }

    /**
     * The part's slice of the whole model: every box is shifted into the part's own
     * coordinates and clipped to its 16×16 block.
     */
    private static VoxelShape partShape(double[][] boxes, int column, int row) {
        // For column 0, dx is 16, so the screen frame's x of −10.5..26.5 becomes −26.5..10.5 and
        // is clipped to 0..10.5. For column 2, dx is −16, giving 5.5..16.
        double dx = (1 - column) * 16; // pixel offset of this column from the main column
        double dy = row * 16;          // pixel offset of this row above the bottom row
        VoxelShape shape = Shapes.empty();
        for (double[] b : boxes) {
            double x1 = Math.max(0, b[0] - dx);
            double x2 = Math.min(16, b[3] - dx);
            // Only x and y are clipped. Every z in the tables already lies within 0..16.
            double y1 = Math.max(0, b[1] - dy);
            double y2 = Math.min(16, b[4] - dy);
            // A box that misses this cell is left out. The foot in row 1, for example, falls to y
            // −16..−15.
            if (x1 < x2 && y1 < y2) {
                shape = Shapes.or(shape, box(x1, y1, b[2], x2, y2, b[5]));
            }
        }
        return shape;
    }

    /** The world position of the part at a grid spot, for a main part at facing `facing`. */
    private static BlockPos part(BlockPos main, Direction facing, int column, int row) {
        // Column 0 is one step clockwise of the main part and column 2 one step counter-clockwise.
        // Row 1 is one block up.
        return main.relative(facing.getCounterClockWise(), column - 1).above(row);
    }

    /** The main part's (column 1, row 0) world position, from any part in the block. */
    private static BlockPos main(BlockPos pos, BlockState state) {
        // This is the inverse of part: 2 − column reverses the side step, and −row steps down.
        // From column 2, row 1 that is one step clockwise and one down.
        return part(pos, state.getValue(FACING), 2 - state.getValue(COLUMN), -state.getValue(ROW));
    }

    /** Every part anchors at the main part. */
    @Override
    public BlockPos anchor(BlockGetter level, BlockPos pos, BlockState state) {
        return main(pos, state);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = FlatscreenTvBlock.placed(defaultBlockState(), context);
        Level level = context.getLevel();
        Direction facing = state.getValue(FACING);
        // All six cells must be in bounds and replaceable, or placement fails.
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 2; row++) {
                // The clicked cell becomes the main part, so the TV reaches one block to each side
                // of it and one block up.
                BlockPos p = part(context.getClickedPos(), facing, column, row);
                if (!level.isInWorldBounds(p) || !level.getBlockState(p).canBeReplaced(context)) {
                    return null;
                }
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 2; row++) {
                if (column == 1 && row == 0) {
                    continue; // the main part, already placed
                }
                // Every part copies the main state's facing and mount and differs only in column
                // and row.
                level.setBlock(part(pos, facing, column, row),
                        state.setValue(COLUMN, column).setValue(ROW, row), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void removed(BlockState state, Level level, BlockPos pos) {
        // This works from whichever part was removed, because the grid is rebuilt around the main
        // part.
        BlockPos main = main(pos, state);
        Direction facing = state.getValue(FACING);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 2; row++) {
                BlockPos p = part(main, facing, column, row);
                // The is(this) check leaves alone any cell that holds another block or has already
                // been cleared.
                if (!p.equals(pos) && level.getBlockState(p).is(this)) {
                    // The other parts go without drops.
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FlatscreenTvBlock.MOUNT).ordinal()]
                [state.getValue(COLUMN)][state.getValue(ROW)]
                .get(state.getValue(FACING));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the main part carries a block entity. The other parts reach it through anchor.
        return state.getValue(COLUMN) == 1 && state.getValue(ROW) == 0
                ? super.newBlockEntity(pos, state)
                : null;
    }

    @Override
    protected boolean light(Level level, BlockPos anchor, BlockState state, boolean lit) {
        Direction facing = state.getValue(FACING);
        boolean changed = false;
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 2; row++) {
                BlockPos p = part(anchor, facing, column, row);
                if (level.getBlockState(p).is(this)) {
                    // This uses |= rather than ||, so setLitState runs on every part even after
                    // one part reports a change.
                    changed |= setLitState(level, p, lit);
                }
            }
        }
        return changed;
    }

    /** One flat screen spanning the whole 3×2 area. */
    @Override
    public Screen screen(BlockGetter level, BlockPos anchor, BlockState state) {
        Direction facing = state.getValue(FACING);
        // Both glass rectangles span 36 by 27 pixels, a 4:3 area, so the default picture() fills
        // them without bars.
        return state.getValue(FlatscreenTvBlock.MOUNT) == DisplayMount.WALL
                ? glass(anchor, facing, -10, 2.75, 26, 29.75, 14.35, Screen.Style.FLAT)
                : glass(anchor, facing, -10, 4.5, 26, 31.5, 6.85, Screen.Style.FLAT);
    }

    @Override
    public Vec3 jack(BlockGetter level, BlockPos anchor, BlockState state, int channelIndex, Vec3 console) {
        Direction facing = state.getValue(FACING);
        // Each channel's jack sits one pixel further along x: channel 0 at 7, channel 2 at 9.
        return state.getValue(FlatscreenTvBlock.MOUNT) == DisplayMount.WALL
                ? point(anchor, facing, 7 + channelIndex, 1.75, 15)
                : point(anchor, facing, 7 + channelIndex, 9, 9.5);
    }
}
