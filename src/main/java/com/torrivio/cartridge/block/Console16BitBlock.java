/*
 * Defines the Super Pixelon console for ConsoleBlock: its emulator kind, a layout of power, reset
 * and two port zones, a shape rotated by facing, and the rules for which held device plugs into
 * which port. plug returns YES for the 16-bit controller in any port, YES for the mouse only at
 * port index 0, OTHER_CONSOLE for the other consoles' devices and NO for anything else.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Super Pixelon console: two controller ports; the mouse only fits port one.
 */
public class Console16BitBlock extends ConsoleBlock {

    public static final MapCodec<Console16BitBlock> CODEC = simpleCodec(Console16BitBlock::new);

    private static final ConsoleLayout LAYOUT = new ConsoleLayout(List.of(
            new ConsoleLayout.Zone(ConsolePart.POWER, true, 9.5, 12.0, 4.0, 6.5,
                    new float[]{10.0f, 3.5f, 4.75f, 11.5f, 4.0f, 5.75f}),
            new ConsoleLayout.Zone(ConsolePart.RESET, true, 4.0, 6.5, 4.0, 6.5,
                    new float[]{4.5f, 3.5f, 4.75f, 6.0f, 4.0f, 5.75f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_1, false, 11.25, 13.25, 0.0, 2.2,
                    new float[]{11.5f, 0.5f, 2.8f, 13.0f, 1.75f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_2, false, 9.25, 11.25, 0.0, 2.2,
                    new float[]{9.5f, 0.5f, 2.8f, 11.0f, 1.75f, 3.0f})
    ));

    /**
     * Three stacked boxes in sixteenths, rising from 0 to 2, 2 to 3.5 and 3.5 to 4.25, each lying
     * within the footprint of the one below.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(Shapes.or(
            box(2, 0, 3, 14, 2, 13),
            box(2.5, 2, 4, 13.5, 3.5, 13),
            box(5, 3.5, 6.5, 11, 4.25, 11.5)
    ));

    public Console16BitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<Console16BitBlock> codec() {
        return CODEC;
    }

    @Override
    public ConsoleKind kind() {
        return ConsoleKind.SUPER_PIXELON;
    }

    @Override
    public ConsoleLayout layout() {
        return LAYOUT;
    }

    /**
     * port is zero-based: index 0 is port one, matching the mouse_port_one message. Example: a
     * mouse at index 0 gives YES, at index 1 gives WRONG_PORT.
     */
    @Override
    protected Plug plug(ItemStack stack, int port) {
        // The mouse only works in port one.
        if (stack.is(CartridgeItems.CONTROLLER_16BIT.get())) {
            return Plug.YES;
        }
        if (stack.is(CartridgeItems.MOUSE_16BIT.get())) {
            return port == 0 ? Plug.YES : Plug.WRONG_PORT;
        }
        if (stack.is(CartridgeItems.CONTROLLER_8BIT.get())
                || stack.is(CartridgeItems.LIGHT_GUN.get())
                || stack.is(CartridgeItems.CONTROLLER_VORTEX.get())
                || stack.is(CartridgeItems.CONTROLLER_64.get())) {
            // Another console's device is reported apart from NO, which is returned for any other
            // item.
            return Plug.OTHER_CONSOLE;
        }
        return Plug.NO;
    }

    @Override
    protected Component wrongPort(ItemStack stack) {
        // The stack is not consulted: here only the mouse can yield WRONG_PORT, so one message
        // covers every case.
        return Component.translatable("cartridge_mod.console.mouse_port_one");
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }
}
