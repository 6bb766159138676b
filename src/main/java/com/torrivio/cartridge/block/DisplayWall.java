package com.torrivio.cartridge.block;

import com.torrivio.cartridge.blockentity.TvBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The display panels physically joined to one panel, treated as a single screen.
 *
 * <p>A wall is whatever same-facing panels touch it right now; nothing about it is stored.
 */
public record DisplayWall(
    Direction facing,
    List<BlockPos> panels,
    BlockPos topLeft,
    int width,
    int height,
    List<BlockPos> linked
) {

    /** The largest wall that still works as a screen. */
    public static final int MAX_WIDTH = 8;
    public static final int MAX_HEIGHT = 6;

    /**
     * 8 × 6 = 48 panels.
     */
    private static final int MAX_PANELS = MAX_WIDTH * MAX_HEIGHT;

    /** Whether a wall works as a screen. */
    public enum Shape {
        OK,
        /** An L, or a wall with a hole in it. */
        NOT_RECTANGLE,
        /** Bigger than the maximum size. */
        TOO_BIG
    }

    /** The direction across the tiles' faces: a quarter turn counter-clockwise from the facing. */
    public static Direction right(final Direction facing) {
        // For example NORTH gives WEST.
        return facing.getCounterClockWise();
    }

    @Nullable
    public static DisplayWall find(final BlockGetter level, final BlockPos start) {
        final BlockState first = level.getBlockState(start);
        // Null for anything but a panel.
        if (!(first.getBlock() instanceof DisplayPanelBlock)) {
            return null;
        }

        final Direction facing = first.getValue(DisplayPanelBlock.FACING);
        final Direction right = right(facing);

        // Flood fill over same-facing panels in the wall's plane.
        final Direction[] steps = {Direction.UP, Direction.DOWN, right, right.getOpposite()};

        final Set<BlockPos> seen = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // Stored immutable, since the caller's position may be mutable.
        seen.add(start.immutable());
        queue.add(start.immutable());

        // Stops once the wall is past the cap, which bounds the work.
        while (!queue.isEmpty() && seen.size() <= MAX_PANELS) {
            final BlockPos at = queue.poll();

            for (final Direction step : steps) {
                final BlockPos next = at.relative(step);
                // relative returns a new position, so what goes into seen is not changed later.
                if (seen.contains(next) || !DisplayPanelBlock.joins(level.getBlockState(next), facing)) {
                    continue;
                }

                seen.add(next);
                queue.add(next);
            }
        }

        // The bounding box of the panels, whatever their shape; the shape is judged separately.
        int minRight = Integer.MAX_VALUE, maxRight = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (final BlockPos pos : seen) {
            // Can be negative. Only differences between panels matter.
            final int r = along(pos, right);
            minRight = Math.min(minRight, r);
            maxRight = Math.max(maxRight, r);
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }

        // The start panel, slid to the box's first column and lifted to its top row.
        final BlockPos topLeft = start.relative(right, minRight - along(start, right)).atY(maxY);

        final List<BlockPos> panels = new ArrayList<>(seen);
        panels.sort(Comparator.comparingLong(BlockPos::asLong)); // stable order

        final List<BlockPos> linked = new ArrayList<>();
        for (final BlockPos pos : panels) {
            if (level.getBlockEntity(pos) instanceof TvBlockEntity tv && tv.console() != null) {
                linked.add(pos);
            }
        }

        // An L of three panels has a 2 × 2 box, so width 2 and height 2 but three panels:
        // NOT_RECTANGLE.
        return new DisplayWall(facing, panels, topLeft, maxRight - minRight + 1, maxY - minY + 1, linked);
    }

    /** Position coordinate along the row direction (works for both horizontal row directions). */
    private static int along(final BlockPos pos, final Direction right) {
        // With right WEST (step -1, 0) this is -x, so it grows toward the west.
        return pos.getX() * right.getStepX() + pos.getZ() * right.getStepZ();
    }

    public Shape shape() {
        // A fill cut short at the cap holds more than MAX_PANELS panels, so it always lands here.
        if (panels.size() > MAX_PANELS || width > MAX_WIDTH || height > MAX_HEIGHT) {
            return Shape.TOO_BIG;
        }
        // A rectangle with no holes exactly fills its bounding box.
        return panels.size() == width * height ? Shape.OK : Shape.NOT_RECTANGLE;
    }

    /** The panel holding the wall's console link: the first linked panel, or {@code null} if none. */
    @Nullable
    public BlockPos link() {
        return linked.isEmpty() ? null : linked.get(0);
    }

}
