/*
 * Defines the Pixelon console for ConsoleBlock: its emulator kind, a layout of power, reset and
 * two port zones, a LOADED block state flag that starts false, and plug rules. The 8-bit
 * controller fits any port, the light gun only port index 1, other consoles' devices give
 * OTHER_CONSOLE and anything else NO. Its shape is one box chosen by facing axis rather than
 * rotated per direction.
 */
package com.torrivio.cartridge.block;

import com.mojang.serialization.MapCodec;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.item.CartridgeItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Pixelon console: two controller ports, the light gun only fits port two.
 * Carries an extra {@code loaded} block state flag.
 */
public class Console8BitBlock extends ConsoleBlock {

    public static final MapCodec<Console8BitBlock> CODEC = simpleCodec(Console8BitBlock::new);

    /**
     * Part of every state of this block; the constructor makes false the default.
     */
    public static final BooleanProperty LOADED = BooleanProperty.create("loaded");

    private static final ConsoleLayout LAYOUT = new ConsoleLayout(List.of(
            new ConsoleLayout.Zone(ConsolePart.POWER, false, 11.75, 14.0, 0.0, 1.6,
                    new float[]{12.0f, 0.35f, 2.75f, 13.25f, 1.1f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.RESET, false, 9.75, 11.75, 0.0, 1.6,
                    new float[]{10.25f, 0.35f, 2.75f, 11.5f, 1.1f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_1, false, 3.5, 5.5, 0.0, 1.6,
                    new float[]{3.75f, 0.25f, 2.8f, 4.75f, 1.25f, 3.0f}),
            new ConsoleLayout.Zone(ConsolePart.PORT_2, false, 2.0, 3.5, 0.0, 1.6,
                    new float[]{2.25f, 0.25f, 2.8f, 3.25f, 1.25f, 3.0f})
    ));

    private static final VoxelShape SHAPE_NORTH_SOUTH = box(2, 0, 3, 14, 4, 13);
    private static final VoxelShape SHAPE_EAST_WEST = box(3, 0, 2, 13, 4, 14);

    public Console8BitBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The Block constructor has already built the state definition through
        // createBlockStateDefinition, so LOADED exists here; defaultBlockState() keeps the
        // parent's defaults, such as FACING, and only LOADED is changed.
        registerDefaultState(defaultBlockState().setValue(LOADED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super keeps the parent's properties, FACING among them, which getShape reads;
        // leaving LOADED out of the builder would make setValue in the constructor throw.
        super.createBlockStateDefinition(builder);
        builder.add(LOADED);
    }

    @Override
    protected MapCodec<Console8BitBlock> codec() {
        return CODEC;
    }

    @Override
    public ConsoleKind kind() {
        return ConsoleKind.PIXELON;
    }

    @Override
    public ConsoleLayout layout() {
        return LAYOUT;
    }

    @Override
    protected Plug plug(ItemStack stack, int port) {
        // The controller fits any port; the light gun only works in port two.
        if (stack.is(CartridgeItems.CONTROLLER_8BIT.get())) {
            return Plug.YES;
        }
        if (stack.is(CartridgeItems.LIGHT_GUN.get())) {
            // port is zero-based, so index 1 is port two, matching the gun_port_two message.
            return port == 1 ? Plug.YES : Plug.WRONG_PORT;
        }
        if (stack.is(CartridgeItems.CONTROLLER_16BIT.get())
                || stack.is(CartridgeItems.MOUSE_16BIT.get())
                || stack.is(CartridgeItems.CONTROLLER_VORTEX.get())
                || stack.is(CartridgeItems.CONTROLLER_64.get())) {
            return Plug.OTHER_CONSOLE;
        }
        return Plug.NO;
    }

    @Override
    protected Component wrongPort(ItemStack stack) {
        // Only the light gun can yield WRONG_PORT here, so one message covers it.
        return Component.translatable("cartridge_mod.console.gun_port_two");
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext context) {
        // Example: facing north or south uses x 2 to 14 and z 3 to 13; east or west swaps the axes
        // to x 3 to 13 and z 2 to 14. Both boxes are centred on 8, so opposite facings share a
        // shape.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }
}
