package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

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
        text(font, text.getVisualOrderText(), x, y, color, dropShadow, pose, mode, packedLight);
    }

    /**
     * An item drawn in the world.
     */
    void item(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext ctx,
              int light, int overlay, com.mojang.blaze3d.vertex.PoseStack pose,
              net.minecraft.world.level.Level level, int seed);

    static Draw of(MultiBufferSource buffers) {
        return new Draw() {
            public VertexConsumer getBuffer(RenderType type) {
                return buffers.getBuffer(type);
            }

            public void text(Font font, FormattedCharSequence text, float x, float y, int color,
                             boolean dropShadow, Matrix4f pose, Font.DisplayMode mode, int packedLight) {
                font.drawInBatch(text, x, y, color, dropShadow, pose, buffers, mode, 0, packedLight);
            }

            public void item(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext ctx,
                             int light, int overlay, com.mojang.blaze3d.vertex.PoseStack pose,
                             net.minecraft.world.level.Level level, int seed) {
                net.minecraft.client.Minecraft.getInstance().getItemRenderer()
                        .renderStatic(stack, ctx, light, overlay, pose, buffers, level, seed);
            }
        };
    }
}
