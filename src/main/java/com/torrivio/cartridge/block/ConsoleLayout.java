package com.torrivio.cartridge.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where on a console face each control and port sits, in model units.
 */
public record ConsoleLayout(List<ConsoleLayout.Zone> zones) {

    /**
     * One clickable zone: which control it is, which face it is on, its area, and the box
     * it draws as a model element.
     */
    public record Zone(ConsolePart part, boolean top, double x1, double x2, double from, double to,
            float[] modelBox) {}

    /**
     * Resolves a click to a part of the console, not just the block.
     *
     * @param facing the way the block faces
     */
    public ConsolePart hit(BlockHitResult hit, Direction facing) {
        // Only the front and top faces carry controls; any other face counts as the body.
        boolean front = hit.getDirection() == facing;
        boolean top = hit.getDirection() == Direction.UP;
        if (!front && !top) return ConsolePart.BODY;

        BlockPos pos = hit.getBlockPos();
        // Hit point relative to the block corner, each axis 0 to 1.
        Vec3 local = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        // Measure from the left: across along the face, the flat texture depth on the top.
        double x = 16 * switch (facing) {
            case EAST -> local.z;
            case SOUTH -> 1 - local.x;
            case WEST -> 1 - local.z;
            default -> local.x;
        };
        double along = 16 * switch (facing) {
            case EAST -> 1 - local.x;
            case SOUTH -> 1 - local.z;
            case WEST -> local.x;
            default -> local.z;
        };
        // On the front, depth is height from the bottom. On the top, it runs back from the front
        // edge.
        double depth = top ? along : 16 * local.y;

        for (Zone zone : zones) {
            // Ranges are half-open and the first match in list order wins, so zones sharing an
            // edge don't overlap.
            if (zone.top() == top && x >= zone.x1() && x < zone.x2()
                    && depth >= zone.from() && depth < zone.to()) {
                return zone.part();
            }
        }
        return ConsolePart.BODY;
    }

    /**
     * The box a control draws as a model element, in block element units (0 to 16).
     * Null for a part with no zone.
     */
    public @Nullable float[] modelBox(ConsolePart part) {
        for (Zone zone : zones) {
            // A copy, so callers can't alter the box stored in the layout.
            if (zone.part() == part) return zone.modelBox().clone();
        }
        return null;
    }
}
