/*
 * The Vortex Drive console: a fixed click layout, a stepped outline rotated for each facing, and
 * its plug rule. Power and reset sit on the top face, and ports 1 and 2 sit side by side on the
 * front. Only its own controller plugs in. Other known pads are reported as belonging to another
 * console, and anything else returns NO so the item can still go to the cartridge slot.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Vortex Drive console, with power and reset on top and two controller ports. */
public class ConsoleVortexBlock extends ConsoleBlock {

    public static final MapCodec<ConsoleVortexBlock> CODEC = simpleCodec(ConsoleVortexBlock::new);

    /**
     * Zone ranges are half-open in sixteenths of the block, with x measured from the left. A top
     * click at x 12, depth 4 hits POWER, since 11 ≤ 12 < 13.25 and 3.5 ≤ 4 < 5.75. The two ports
     * meet at 10.85, which belongs to PORT_1.
     */
    private static final ConsoleLayout LAYOUT = new ConsoleLayout(List.of(
            new ConsoleLayout.Zone(ConsolePart.POWER, true, 11.0, 13.25, 3.5, 5.75,
                    new float[] {11.5f, 2.75f, 4.0f, 12.75f, 3.1f, 5.0f}),
            new ConsoleLayout.Zone(ConsolePart.RESET, true, 2.75, 5.0, 3.5, 5.75,
                    new float[] {3.25f, 2.75f, 4.0f, 4.5f, 3.1f, 5.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_1, false, 10.85, 12.9, 0.0, 2.2,
                    new float[] {11.0f, 0.5f, 2.8f, 12.75f, 1.75f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_2, false, 8.85, 10.85, 0.0, 2.2,
                    new float[] {9.0f, 0.5f, 2.8f, 10.75f, 1.75f, 3.0f})));

    /**
     * A north-facing outline of five stacked layers, each narrower and higher than the last,
     * rotated once when the class loads.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(Shapes.or(
            box(1.5, 0.0, 3.0, 14.5, 2.25, 13.0),
            box(2.0, 2.25, 3.5, 14.0, 2.75, 12.5),
            box(4.0, 2.75, 4.75, 12.0, 3.25, 12.25),
            box(4.75, 3.25, 5.5, 11.25, 3.75, 11.5),
            box(5.0, 3.75, 7.5, 11.0, 4.0, 9.5)));

    public ConsoleVortexBlock(Properties properties) { super(properties); }

    @Override
    protected MapCodec<ConsoleVortexBlock> codec() { return CODEC; }

    @Override
    public ConsoleKind kind() { return ConsoleKind.VORTEX_DRIVE; }

    @Override
    public ConsoleLayout layout() { return LAYOUT; }

    @Override
    protected ConsoleBlock.Plug plug(ItemStack stack, int port) {
        // The port index is not consulted, so both ports answer alike and WRONG_PORT is never
        // returned here.
        if (stack.is(CartridgeItems.CONTROLLER_VORTEX.get())) return ConsoleBlock.Plug.YES;
        if (stack.is(CartridgeItems.CONTROLLER_8BIT.get())
                || stack.is(CartridgeItems.LIGHT_GUN.get())
                || stack.is(CartridgeItems.CONTROLLER_16BIT.get())
                || stack.is(CartridgeItems.MOUSE_16BIT.get())
                || stack.is(CartridgeItems.CONTROLLER_64.get()))
            return ConsoleBlock.Plug.OTHER_CONSOLE;
        return ConsoleBlock.Plug.NO;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }
}
