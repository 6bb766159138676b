package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;
import com.torrivio.cartridge.blockentity.TvBlockEntity;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One panel of a wall display made of joined tiles.
 *
 * <p>Every tile is the same block, and the wall is whatever the same-facing tiles touching it
 * form. All query logic lives on {@link DisplayWall}; these methods only wire it into Minecraft.
 */
public class DisplayPanelBlock extends DisplayBlock {

    public static final MapCodec<DisplayPanelBlock> CODEC = simpleCodec(DisplayPanelBlock::new);

    /** Which neighbours of this tile continue the wall in each direction. */
    public static final BooleanProperty TOP = BooleanProperty.create("top");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    /** A thin slab against the back of the block. */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(box(0, 0, 14.25, 16, 16, 16));

    public DisplayPanelBlock(final BlockBehaviour.Properties properties) {
        super(properties);

        // All flags start false. Placement works out the real ones from the neighbours.
        registerDefaultState(defaultBlockState().setValue(TOP, false).setValue(BOTTOM, false).setValue(LEFT, false).setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<DisplayPanelBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TOP, BOTTOM, LEFT, RIGHT);
    }

    /** Another tile of the same wall: same block, same facing. */
    static boolean joins(final BlockState state, final Direction facing) {
        // FACING is read only after the block check, so states without it never reach getValue.
        return state.getBlock() instanceof DisplayPanelBlock && state.getValue(FACING) == facing;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        final Direction face = context.getClickedFace();

        // Building off an existing wall extends it; a horizontal clicked face is faced along;
        // otherwise the tile faces the player.
        final Direction facing;
        // The block whose face was clicked, one step back from where the new tile goes.
        final BlockState against = context.getLevel().getBlockState(context.getClickedPos().relative(face.getOpposite()));
        if (against.getBlock() instanceof DisplayPanelBlock) {
            // Taking its facing, whichever face was clicked, makes the new tile join that wall.
            facing = against.getValue(FACING);
        } else if (face.getAxis().isHorizontal()) {
            facing = face;
        } else {
            facing = context.getHorizontalDirection().getOpposite();
        }

        // Only this tile's flags are set here. The neighbours update theirs through updateShape.
        return connected(defaultBlockState().setValue(FACING, facing), context.getLevel(), context.getClickedPos());
    }

    /** Sets the four neighbour flags from whatever is already in the world around the tile. */
    private static BlockState connected(final BlockState state, final BlockGetter level, final BlockPos pos) {
        final Direction facing = state.getValue(FACING);
        // Left and right are taken from the facing, not from world axes.
        final Direction right = DisplayWall.right(facing);

        return state
            .setValue(TOP, joins(level.getBlockState(pos.above()), facing))
            .setValue(BOTTOM, joins(level.getBlockState(pos.below()), facing))
            .setValue(RIGHT, joins(level.getBlockState(pos.relative(right)), facing))
            .setValue(LEFT, joins(level.getBlockState(pos.relative(right.getOpposite())), facing));
    }

    @Override
    public BlockState updateShape(final BlockState state, final Direction direction, final BlockState neighbor,
                                  final LevelAccessor level, final BlockPos pos, final BlockPos neighborPos) {
        // Called for all six sides. Front and back change nothing in joined.
        return joined(state, direction, neighbor);
    }

    /** A neighbour changed: only the flag facing that neighbour can need to move. */
    private static BlockState joined(final BlockState state, final Direction direction, final BlockState neighbor) {
        final Direction right = DisplayWall.right(state.getValue(FACING));
        // Judged against this tile's facing, so a neighbour facing another way clears the flag.
        final boolean joins = joins(neighbor, state.getValue(FACING));

        if (direction == Direction.UP) return state.setValue(TOP, joins);
        if (direction == Direction.DOWN) return state.setValue(BOTTOM, joins);
        if (direction == right) return state.setValue(RIGHT, joins);
        if (direction == right.getOpposite()) return state.setValue(LEFT, joins);

        // A front or back neighbour has no flag.
        return state;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockPos anchor(final BlockGetter level, final BlockPos pos, final BlockState state) {
        final DisplayWall wall = DisplayWall.find(level, pos);
        final BlockPos link = wall == null ? null : wall.link();

        // An unlinked wall anchors at the tile in use, so a new link lands on that tile.
        return link != null ? link : pos;
    }

    @Override
    public Screen screen(final BlockGetter level, final BlockPos anchor, final BlockState state) {
        // Null only when the anchor is no longer a panel.
        final DisplayWall wall = DisplayWall.find(level, anchor);
        if (wall == null) {
            return null;
        }

        final Direction facing = state.getValue(FACING);
        final DisplayWall.Shape shape = wall.shape();

        // A wall that cannot show a picture gives each tile its own quad carrying the reason text.
        if (shape != DisplayWall.Shape.OK) {
            // The same depth, 14.45, as the whole-wall quad, just in front of the slab starting at
            // 14.25.
            final Screen own = glass(anchor, facing, 0.5, 0.5, 15.5, 15.5, 14.45, Screen.Style.FLAT);
            final Component why = shape == DisplayWall.Shape.TOO_BIG
                ? Component.translatable("cartridge_mod.wall.too_big", DisplayWall.MAX_WIDTH, DisplayWall.MAX_HEIGHT)
                : Component.translatable("cartridge_mod.wall.not_rectangle");

            return new Screen(own.origin(), own.right(), own.down(), own.style(), why);
        }

        // One quad over the whole wall, inset half a pixel at each outer edge.
        final Vec3 origin = point(wall.topLeft(), facing, 15.5, 15.5, 14.45);
        final Direction right = DisplayWall.right(facing);

        // A 3 by 2 wall gives a quad 2.9375 blocks across and 1.9375 down: the full size less half
        // a pixel at each side.
        return new Screen(
            origin,
            new Vec3(right.getStepX(), 0, right.getStepZ()).scale(wall.width() - 1.0 / 16.0),
            new Vec3(0, -(wall.height() - 1.0 / 16.0), 0),
            Screen.Style.FLAT,
            null
        );
    }

    @Override
    public Vec3 jack(final BlockGetter level, final BlockPos anchor, final BlockState state, final int channelIndex, final Vec3 console) {
        final DisplayWall wall = DisplayWall.find(level, anchor);
        BlockPos at = anchor;

        if (wall != null) {
            // The cable leaves from the bottom row of the wall.
            int bottom = wall.panels().stream().mapToInt(Vec3i::getY).min().orElse(anchor.getY());

            // The bottom-row tile nearest the console; ties go to the first panel in sorted order.
            BlockPos lowest = anchor;
            double nearest = Double.MAX_VALUE;
            for (final BlockPos pos : wall.panels()) {
                final double distance = pos.getCenter().distanceToSqr(console);
                // Only bottom-row tiles compete. The strict comparison keeps the earlier of two
                // equal distances.
                if (pos.getY() == bottom && distance < nearest) {
                    nearest = distance;
                    lowest = pos;
                }
            }
            at = lowest;
        }

        // Each channel is one pixel further along from x 7, a quarter pixel above the tile's
        // bottom.
        return point(at, state.getValue(FACING), 7 + channelIndex, 0.25, 15.5);
    }

    @Override
    protected boolean light(final Level level, final BlockPos anchor, final BlockState state, final boolean lit) {
        final DisplayWall wall = DisplayWall.find(level, anchor);
        // A refused call returns false, so setLit plays no sound for it.
        if (wall == null || (wall.link() != null && !wall.link().equals(anchor))) {
            // Only the wall's linked tile (or any tile of an unlinked wall) switches it.
            return false;
        }

        // The whole wall switches together.
        boolean changed = false;
        for (final BlockPos panel : wall.panels()) {
            // Non-short-circuit OR, so every panel is set even after the first change.
            changed |= setLitState(level, panel, lit);
        }

        return changed;
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);

        // setLitState inside refresh re-places this same block; skipping same-block changes stops
        // refresh from calling itself.
        if (!level.isClientSide && !oldState.is(this)) {
            refresh(level, pos);
        }
    }

    @Override
    protected void removed(final BlockState state, final Level level, final BlockPos pos) {
        // Removing a tile can split the wall. Each joined neighbour is refreshed, so every piece
        // settles, some more than once.
        if (!level.isClientSide) {
            // Re-settle every wall the removed tile was joined to.
            final Direction right = DisplayWall.right(state.getValue(FACING));

            for (final Direction side : List.of(Direction.UP, Direction.DOWN, right, right.getOpposite())) {
                if (joins(level.getBlockState(pos.relative(side)), state.getValue(FACING))) {
                    refresh(level, pos.relative(side));
                }
            }
        }
    }

    /**
     * Re-settles whatever wall is now reachable from {@code pos}: keeps one link, drops the cables
     * of any others, and lights the wall to match.
     */
    private static void refresh(final Level level, final BlockPos pos) {
        final DisplayWall wall = DisplayWall.find(level, pos);
        if (wall == null) {
            return;
        }

        // Keeps the first link in sorted order and cuts the rest, one cable each. With three links
        // that is subList(1, 3); with none, min gives the empty subList(0, 0).
        for (final BlockPos extra : wall.linked().subList(Math.min(1, wall.linked().size()), wall.linked().size())) {
            if (level.getBlockEntity(extra) instanceof TvBlockEntity tv) {
                unlink(level, extra, tv);
                Containers.dropItemStack(level, extra.getX(), extra.getY(), extra.getZ(), new ItemStack(CartridgeItems.AV_CABLE.get()));
            }
        }

        final BlockPos link = wall.link();
        // A wall with no link, or an unpowered console, goes dark.
        final boolean lit = link != null && shouldBeLit(level, link);

        for (final BlockPos panel : wall.panels()) {
            // No sound here: setLitState plays none.
            setLitState(level, panel, lit);
        }
    }

}
