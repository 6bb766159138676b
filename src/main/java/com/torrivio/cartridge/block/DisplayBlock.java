package com.torrivio.cartridge.block;

import com.torrivio.cartridge.CartridgeSounds;
import com.torrivio.cartridge.blockentity.ConsoleBlockEntity;
import com.torrivio.cartridge.blockentity.TvBlockEntity;
import com.torrivio.cartridge.item.CartridgeItems;
import com.torrivio.cartridge.util.Compat;
import com.torrivio.cartridge.util.Use;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A block that shows a console's picture.
 *
 * <p>Subclasses say which block holds the console link ({@link #anchor}), where the picture sits
 * ({@link #screen}) and where the cable meets the display ({@link #jack}).
 */
public abstract class DisplayBlock extends DeviceBlock implements EntityBlock {

    /**
     * Vanilla's own lit property, so any state that has it, on any block, can be switched by
     * setLitState.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Light level of a lit display. */
    private static final int LIGHT = 7;

    protected DisplayBlock(final BlockBehaviour.Properties properties) {
        // The light level is read from LIT, so every subclass must keep LIT in its state
        // definition: 7 when lit, 0 when dark.
        super(properties.lightLevel(state -> state.getValue(LIT) ? LIGHT : 0));

        // Displays start dark. Subclasses build their own defaults on top of this state.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Super first, so DeviceBlock's properties (FACING among them) stay in the definition.
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    /**
     * The block that holds this display's console link. For a free-standing display that is the
     * display itself.
     */
    public BlockPos anchor(final BlockGetter level, final BlockPos pos, final BlockState state) {
        // Subclasses whose link can sit on another block override this.
        return pos;
    }

    /**
     * The quad this display shows its picture on, or {@code null} when there is none.
     */
    @Nullable
    public abstract Screen screen(BlockGetter level, BlockPos anchor, BlockState state);

    /**
     * World point where cable channel {@code channelIndex} meets the display.
     */
    public abstract Vec3 jack(BlockGetter level, BlockPos anchor, BlockState state, int channelIndex, Vec3 console);

    /**
     * Sets this display's lit state. Returns {@code true} when it actually changed, which is when
     * a sound is played.
     */
    protected boolean light(final Level level, final BlockPos anchor, final BlockState state, final boolean lit) {
        // A single block switches only itself. Walls override this to switch every panel.
        return setLitState(level, anchor, lit);
    }

    @Nullable
    public static DisplayBlock of(final BlockState state) {
        // Null for any block that is not a display, air included.
        return state.getBlock() instanceof DisplayBlock display ? display : null;
    }

    /**
     * Lights (or darkens) whatever display sits at {@code anchor}, playing its power sound only
     * when it actually changed. Does nothing when no display is there.
     */
    public static void setLit(final Level level, final BlockPos anchor, final boolean lit) {
        final BlockState state = level.getBlockState(anchor);
        final DisplayBlock display = of(state);

        // The sound plays only when light reports a real change, so repeating the same value is
        // silent.
        if (display != null && display.light(level, anchor, state, lit)) {
            CartridgeSounds.play(level, anchor, lit ? CartridgeSounds.TV_ON : CartridgeSounds.TV_OFF, 0.8F);
        }
    }

    /**
     * Sets {@link #LIT} only when the state has it and it differs; returns whether it changed.
     * Plays no sound.
     */
    protected static boolean setLitState(final Level level, final BlockPos pos, final boolean lit) {
        final BlockState state = level.getBlockState(pos);
        // The block here may since have been replaced by one without LIT; that counts as no
        // change.
        if (!state.hasProperty(LIT) || state.getValue(LIT) == lit) {
            return false;
        }

        // UPDATE_ALL tells neighbours and clients, so the light level change shows.
        level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_ALL);
        return true;
    }

    /**
     * Whether the display at {@code anchor} is linked to a console that is powered.
     */
    protected static boolean shouldBeLit(final Level level, final BlockPos anchor) {
        // False when there is no TV entity, no link, no console entity at the linked position, or
        // the console is unpowered.
        return level.getBlockEntity(anchor) instanceof TvBlockEntity tv
            && tv.console() != null
            && level.getBlockEntity(tv.console()) instanceof ConsoleBlockEntity console
            && console.powered();
    }

    /**
     * The screen of the display at {@code anchor}, or {@code null} when there is no display there.
     */
    @Nullable
    public static Screen screenAt(final BlockGetter level, final BlockPos anchor) {
        final BlockState state = level.getBlockState(anchor);
        final DisplayBlock display = of(state);
        return display == null ? null : display.screen(level, anchor, state);
    }

    /**
     * Removes a console-to-display link from both ends, starting from the display side.
     */
    public static void unlink(final Level level, final BlockPos anchor, final TvBlockEntity tv) {
        // An unlinked display has nothing to undo.
        final BlockPos console = tv.console();
        if (console == null) {
            return;
        }

        // The console may already be gone. The display side is still cleared below.
        if (level.getBlockEntity(console) instanceof ConsoleBlockEntity consoleEntity) {
            consoleEntity.removeTv(anchor);
        }

        // Cleared last, so the console side has already been told which display left.
        tv.setConsole(null);
    }

    /**
     * A point at the given pixel offsets from the block's corner, rotated to match {@code facing}.
     */
    public static Vec3 point(final BlockPos pos, final Direction facing, final double xPx, final double yPx, final double zPx) {
        // Rotate about the block's vertical centre axis.
        final Matrix4f m = new Matrix4f()
            .translate(pos.getX(), pos.getY(), pos.getZ())
            .translate(0.5F, 0.0F, 0.5F)
            .rotateY((float) Math.toRadians(180.0F - facing.toYRot()))
            .translate(-0.5F, 0.0F, -0.5F);

        // Pixels are sixteenths of a block. Facing NORTH the turn is zero: pos (10, 64, 20) with
        // pixels (8, 0, 16) gives (10.5, 64, 21). Facing SOUTH it is a half turn, and the same
        // pixels give (10.5, 64, 20).
        final Vector3f v = m.transformPosition(new Vector3f((float) xPx / 16.0F, (float) yPx / 16.0F, (float) zPx / 16.0F));

        return new Vec3(v.x, v.y, v.z);
    }

    /** A screen quad from (x1, y1) to (x2, y2) at depth z, all in pixels. */
    protected static Screen glass(final BlockPos pos, final Direction facing,
                                  final double x1, final double y1, final double x2, final double y2,
                                  final double z, final Screen.Style style) {
        // The origin is the (x2, y2) corner. The right edge runs to x1 and the down edge to y1, so
        // 0.5 to 15.5 gives edges 15/16 of a block long.
        final Vec3 origin = point(pos, facing, x2, y2, z);

        // No message: the last slot carries reason text only for walls that cannot show a picture.
        return new Screen(
            origin,
            point(pos, facing, x1, y2, z).subtract(origin),
            point(pos, facing, x2, y1, z).subtract(origin),
            style,
            null
        );
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Every display holds its console link in a TvBlockEntity, which is what shouldBeLit and
        // unlink read.
        return new TvBlockEntity(pos, state);
    }

    @Override
    protected Use itemUse(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                          final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // The AV cable handles its own use; anything else is treated like an empty hand.
        return stack.is(CartridgeItems.AV_CABLE.get()) ? Use.TO_ITEM : Use.EMPTY_HAND;
    }

    /**
     * Sneaking with an empty hand cuts the link and gives the cable back.
     */
    @Override
    protected Use emptyUse(final BlockState state, final Level level, final BlockPos pos,
                           final Player player, final BlockHitResult hit) {
        // On a wall the link sits on the wall's linked tile, which need not be the tile that was
        // clicked.
        final BlockPos anchor = anchor(level, pos, state);

        if (player.isSecondaryUseActive()
            && level.getBlockEntity(anchor) instanceof TvBlockEntity tv
            && tv.console() != null) {

            // Both sides return SIDED. Only the server cuts the link and hands out the cable.
            if (!level.isClientSide) {
                unlink(level, anchor, tv);

                final ItemStack cable = new ItemStack(CartridgeItems.AV_CABLE.get());
                // With a full inventory the cable is dropped instead of lost.
                if (!player.getInventory().add(cable)) {
                    Compat.drop(player, cable);
                }

                Compat.overlay(player, Component.translatable("cartridge_mod.tv.unlinked"));
            }

            return Use.SIDED;
        }

        // Not sneaking, or nothing linked: the use passes on.
        return Use.PASS;
    }

    @Override
    protected void removing(final BlockState state, final Level level, final BlockPos pos) {
        // Uses pos, not the anchor, so only a tile that itself holds a link drops a cable here.
        if (level.getBlockEntity(pos) instanceof TvBlockEntity tv && tv.console() != null) {
            unlink(level, pos, tv);
            // One cable per removed link, matching the one handed back by a sneaking empty hand.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(CartridgeItems.AV_CABLE.get()));
        }
    }

}
