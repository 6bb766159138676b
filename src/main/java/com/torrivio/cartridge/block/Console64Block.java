/*
 * Defines the Pixelon 64 console for ConsoleBlock: its emulator kind, a layout of power, reset and
 * four port zones, a shape rotated by facing, and plug rules. Only the 64 controller is accepted,
 * in any port; devices of the other three consoles give OTHER_CONSOLE and anything else NO.
 * Because plug never returns WRONG_PORT, this class leaves wrongPort to ConsoleBlock.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Pixelon 64 console, with four controller ports.
 */
public class Console64Block extends ConsoleBlock {

    public static final MapCodec<Console64Block> CODEC = simpleCodec(Console64Block::new);

    /**
     * Port zones step down by 2.0 in their first pair of numbers, from 10 to 12 for PORT_1 to 4 to
     * 6 for PORT_4, and their six-value arrays shift by the same 2.0.
     */
    private static final ConsoleLayout LAYOUT = new ConsoleLayout(List.of(
            new ConsoleLayout.Zone(ConsolePart.POWER, true, 11.0, 13.5, 4.0, 6.5,
                    new float[]{11.5f, 3.25f, 4.5f, 13.0f, 3.6f, 6.0f}),
            new ConsoleLayout.Zone(ConsolePart.RESET, true, 2.5, 5.0, 4.0, 6.5,
                    new float[]{3.0f, 3.25f, 4.5f, 4.5f, 3.6f, 6.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_1, false, 10.0, 12.0, 0.0, 2.2,
                    new float[]{10.25f, 0.5f, 2.8f, 11.75f, 1.75f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_2, false, 8.0, 10.0, 0.0, 2.2,
                    new float[]{8.25f, 0.5f, 2.8f, 9.75f, 1.75f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_3, false, 6.0, 8.0, 0.0, 2.2,
                    new float[]{6.25f, 0.5f, 2.8f, 7.75f, 1.75f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_4, false, 4.0, 6.0, 0.0, 2.2,
                    new float[]{4.25f, 0.5f, 2.8f, 5.75f, 1.75f, 3.0f})
    ));

    /**
     * Four stacked boxes in sixteenths reaching 4.25 high, each lying within the footprint of the
     * one below, so the shape steps inwards towards the top.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapesByFacing(Shapes.or(
            box(1.5, 0, 3, 14.5, 2.5, 13),
            box(2, 2.5, 3.5, 14, 3.25, 12.5),
            box(3, 3.25, 6.5, 13, 3.75, 12),
            box(4, 3.75, 8, 12, 4.25, 10.5)
    ));

    public Console64Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<Console64Block> codec() {
        return CODEC;
    }

    @Override
    public ConsoleKind kind() {
        return ConsoleKind.PIXELON_64;
    }

    @Override
    public ConsoleLayout layout() {
        return LAYOUT;
    }

    @Override
    protected Plug plug(ItemStack stack, int port) {
        // Any port accepts the 64 controller; other consoles' devices are refused.
        if (stack.is(CartridgeItems.CONTROLLER_64.get())) {
            return Plug.YES;
        }
        if (stack.is(CartridgeItems.CONTROLLER_8BIT.get())
                || stack.is(CartridgeItems.LIGHT_GUN.get())
                || stack.is(CartridgeItems.CONTROLLER_16BIT.get())
                || stack.is(CartridgeItems.MOUSE_16BIT.get())
                || stack.is(CartridgeItems.CONTROLLER_VORTEX.get())) {
            return Plug.OTHER_CONSOLE;
        }
        // NO covers any item that is not one of the listed controllers, gun or mouse.
        return Plug.NO;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }
}
