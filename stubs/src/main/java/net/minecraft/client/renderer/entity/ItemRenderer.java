// Stand-in for Minecraft's ItemRenderer: picks an item's model and renders it (drawing nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private final ModelManager models;

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        // Every stack gets the missing model here, whatever the item, where Minecraft picks the
        // item's own model.
        return models.getMissingModel();
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        // Only pushes and pops the pose, drawing nothing.
        poseStack.pushPose();
        poseStack.popPose();
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffers, @Nullable Level level, int seed) {
        render(stack, context, false, poseStack, buffers, light, overlay, getModel(stack, level, null, seed));
    }
}
