/*
 * Adapts Minecraft's block entity renderer to a Draw wrapper. render is final: it only wraps the
 * buffer source with Draw.of and passes every other argument unchanged to the subclass's draw.
 */
package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Base class for block entity renderers that draw through a `Draw` wrapped around the buffer
 *  source. */
public abstract class CartridgeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    @Override
    public final void render(T blockEntity, float partialTick, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        draw(blockEntity, partialTick, pose, Draw.of(buffers), light, overlay);
    }

    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        // Off-screen rendering is decided by the overridable drawsOffScreen hook, so subclasses
        // never touch the interface method.
        return drawsOffScreen(blockEntity);
    }

    public abstract void draw(T blockEntity, float partialTick, PoseStack pose, Draw draw,
                              int light, int overlay);

    /**
     * The block entity may be null here. Returns false unless a subclass overrides it.
     */
    protected boolean drawsOffScreen(@Nullable T blockEntity) {
        return false;
    }
}
