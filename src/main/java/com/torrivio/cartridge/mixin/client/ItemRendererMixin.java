package com.torrivio.cartridge.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torrivio.cartridge.client.Draw;
import com.torrivio.cartridge.client.HandheldRenderer;
import com.torrivio.cartridge.client.ItemIcons;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two hooks into item rendering, both on {@code render(ItemStack, …, BakedModel)}.
 * <p>
 * First, when {@code ItemIcons} supplies a different model for the stack, the stack is rendered
 * with that model instead of its own.
 *
 * <p>
 * Second, {@code HandheldRenderer} draws the stack's screen just before the pose is popped.
 */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

  @Shadow
  public abstract void render(ItemStack stack, ItemDisplayContext context, boolean leftHand,
      PoseStack poseStack,
      MultiBufferSource buffers, int light, int overlay, BakedModel model);

  /**
   * The re-entered render reaches this hook again with swap as its model. Returning when modelFor
   * yields that same model is what ends the recursion, provided it answers the same for the same
   * stack and context.
   */
  @Inject(method = "render", at = @At("HEAD"), cancellable = true)
  private void cartridge$flatIcon(ItemStack stack, ItemDisplayContext context, boolean leftHand,
      PoseStack poseStack, MultiBufferSource buffers, int light,
      int overlay, BakedModel model, CallbackInfo ci) {
    BakedModel swap = ItemIcons.modelFor(stack,
        context == ItemDisplayContext.GUI);
    if (swap == null || swap == model)
      return;
    ci.cancel();
    render(stack, context, leftHand, poseStack, buffers, light, overlay, swap);
  }

  /**
   * Runs before each popPose in render, so the screen is drawn in the item's transformed pose.
   */
  @Inject(method = "render", at = @At(value = "INVOKE",
      target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
  private void cartridge$handheldScreen(ItemStack stack, ItemDisplayContext context, boolean leftHand,
      PoseStack poseStack, MultiBufferSource buffers, int light,
      int overlay, BakedModel model, CallbackInfo ci) {
    HandheldRenderer.renderScreen(stack, context, poseStack,
        Draw.of(buffers));
  }
}
