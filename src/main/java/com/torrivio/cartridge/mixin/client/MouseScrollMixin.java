package com.torrivio.cartridge.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While playing, {@code PlayMode} swallows the scroll wheel so the hotbar stays put.
 */
@Mixin(MouseHandler.class)
public abstract class MouseScrollMixin {

  @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
  private void cartridge$playModeScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
    if (com.torrivio.cartridge.client.PlayMode.onScroll())
      ci.cancel();
  }
}
