/*
 * Gives renderers one interface for their drawing calls: vertex buffers, text and items placed in
 * the world. The Component overload of text flattens its argument to visual-order text and hands
 * it to the abstract overload. The factory of wraps a MultiBufferSource. Buffers are passed
 * straight through, text is batched through Font.drawInBatch, and items go through the game's item
 * renderer. All three write into that same source, so whatever one wrapped instance draws ends up
 * in the caller's buffers.
 */
package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * What a renderer draws with: buffers, text and items. {@link #of} backs it with a {@link MultiBufferSource}.
 */
public interface Draw {
    VertexConsumer getBuffer(RenderType type);

    void text(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
              Matrix4f pose, Font.DisplayMode mode, int packedLight);

    default void text(Font font, Component text, float x, float y, int color, boolean dropShadow,
                      Matrix4f pose, Font.DisplayMode mode, int packedLight) {
        // Flattening here means an implementation has to handle only the FormattedCharSequence
        // overload.
        text(font, text.getVisualOrderText(), x, y, color, dropShadow, pose, mode, packedLight);
    }

    /**
     * An item drawn in the world.
     */
    void item(ItemStack stack, ItemDisplayContext ctx,
              int light, int overlay, PoseStack pose,
              Level level, int seed);

    static Draw of(MultiBufferSource buffers) {
        return new Draw() {
            public VertexConsumer getBuffer(RenderType type) {
                return buffers.getBuffer(type);
            }

            public void text(Font font, FormattedCharSequence text, float x, float y, int color,
                             boolean dropShadow, Matrix4f pose, Font.DisplayMode mode, int packedLight) {
                // The 0 is the background colour argument of drawInBatch, so no background is
                // drawn behind the text.
                font.drawInBatch(text, x, y, color, dropShadow, pose, buffers, mode, 0, packedLight);
            }

            public void item(ItemStack stack, ItemDisplayContext ctx,
                             int light, int overlay, PoseStack pose,
                             Level level, int seed) {
                // The item is drawn with the pose stack's current transform, so callers position
                // it before calling.
                Minecraft.getInstance().getItemRenderer()
                        .renderStatic(stack, ctx, light, overlay, pose, buffers, level, seed);
            }
        };
    }
}
