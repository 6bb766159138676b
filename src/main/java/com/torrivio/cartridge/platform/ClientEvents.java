package com.torrivio.cartridge.platform;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torrivio.cartridge.client.CartridgeBlockEntityRenderer;
import com.torrivio.cartridge.client.Draw;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side event hooks the common module needs but cannot provide — tick/HUD
 * events, renderer and color registration. Implementations are found through
 * {@link Services#load(Class)} by {@link ClientServices}.
 */
public interface ClientEvents {

    /** Runs at the end of each client tick. */
    void onTickEnd(Runnable listener);

    /** HUD overlay rendering. */
    void onHudRender(Consumer<GuiGraphics> renderer);

    /** Runs when the client disconnects. */
    void onDisconnect(Runnable listener);

    /**
     * Draws into the 3D world. The listener receives the pose stack, an
     * immediate-mode {@link Draw}, the camera position and the partial tick.
     */
    void onRenderLevel(LevelRenderListener listener);

    interface LevelRenderListener {
        /**
         * partialTick is the fraction of the current tick already elapsed, used to interpolate
         * between the last two ticked states.
         */
        void render(PoseStack poseStack, Draw draw, Vec3 camera, float partialTick);
    }

    <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            Function<BlockEntityRendererProvider.Context, ? extends CartridgeBlockEntityRenderer<T>> factory);

    /** Tints the listed blocks. */
    void registerBlockColor(BlockTint tint, Supplier<? extends Block>... blocks);

    /** Tints the listed items. */
    void registerItemColor(ItemTint tint, Supplier<? extends Item>... items);

    @FunctionalInterface
    interface BlockTint {
        /**
         * Returns a packed RGB color for model layer tintIndex. level and pos may be null, so they
         * must be checked before use.
         */
        int color(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex);
    }

    @FunctionalInterface
    interface ItemTint {
        /**
         * Same packed-color contract as BlockTint, per tintIndex of the item model, with no world
         * context.
         */
        int color(ItemStack stack, int tintIndex);
    }

    /** Binds a client {@link Screen} class to a {@link MenuType}. */
    <M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> void registerMenuScreen(
            Supplier<? extends MenuType<? extends M>> type, ScreenFactory<M, S> factory);

    @FunctionalInterface
    interface ScreenFactory<M extends AbstractContainerMenu, S extends Screen & MenuAccess<M>> {
        /**
         * Shaped like a screen constructor taking menu, inventory and title, so a constructor
         * reference fits. MenuAccess ties S to M.
         */
        S create(M menu, Inventory inventory, Component title);
    }
}
