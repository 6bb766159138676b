package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torrivio.cartridge.blockentity.CartridgeWriterBlockEntity;

import net.minecraft.Util;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

/**
 * Draws the cartridge sitting in the writer's socket and the writer's status LED.
 */
public class WriterRenderer extends CartridgeBlockEntityRenderer<CartridgeWriterBlockEntity> {

    /** Scale of the inserted cartridge. */
    private static final float CART_SCALE = 0.75f;

    /** Socket position, in block pixels. */
    private static final float SOCKET_X = 7f;
    private static final float SOCKET_Z = 7f;
    private static final float SOCKET_TOP = 7f;

    private static final float CART_SINK = 0.5f;

    private static final float CART_BOTTOM = 2.5f;

    public WriterRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void draw(CartridgeWriterBlockEntity entity, float partialTick,
                     PoseStack pose, Draw buffers, int light, int overlay) {
        pose.pushPose();
        // Rotate about the block center to match the facing.
        float yaw = entity.getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot();
        // The rotation is about the block's centre, so the model stays inside its own block.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.translate(-0.5, 0, -0.5);

        ItemStack inserted = entity.getItem(0);
        if (!inserted.isEmpty()) {
            pose.pushPose();
            // 0.4375 is 7/16 of a block, the socket's 7-pixel X and Z. The height is 10.625
            // pixels.
            pose.translate(0.4375f, 0.6640625f, 0.4375f);
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.scale(CART_SCALE, CART_SCALE, CART_SCALE);
            buffers.item(inserted, ItemDisplayContext.NONE, light, overlay, pose, entity.getLevel(), 0);
            pose.popPose();
        }

        // While busy the LED blinks red; otherwise it stays green when the inserted cart is burned.
        boolean blink = Util.getMillis() / 250 % 2 == 0;
        // Busy overrides the burned check. When not busy and not burned, the LED is off.
        boolean lit = entity.busy() ? blink : CartridgeWriterBlockEntity.isBurned(inserted);
        if (lit) {
            float r = entity.busy() ? 1f : 0.3f;
            float gn = entity.busy() ? 0.15f : 1f;

            float b = 0.2f;
            float p = 0.0625f;
            // This box is 0.8 by 0.8 pixels and 0.04 thick. It is drawn in the rotated frame, so
            // it turns with the facing.
            CartridgeRenderTypes.filledBox(pose, buffers, new AABB(3.1 * p, 3.1 * p, 1.8 * p, 3.9 * p, 3.9 * p, 1.84 * p), r, gn, b, 1f);
        }

        pose.popPose();
    }
}
