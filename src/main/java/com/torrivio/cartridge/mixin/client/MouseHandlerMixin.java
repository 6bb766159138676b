package com.torrivio.cartridge.mixin.client;

import com.torrivio.cartridge.client.PlayMode;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mouse buttons go to {@code PlayMode} first; a button it swallows never reaches Minecraft.
 * While playing, it swallows the scroll wheel too, so the hotbar stays put.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

  /**
   * This runs at the head, so a swallowed button never reaches screens, attacking or using.
   */
  @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
  private void cartridge$playModeButton(long window, int button, int action, int modifiers,
      CallbackInfo ci) {
    if (PlayMode.onMouseButton(button, action))
      ci.cancel();
  }

  @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
  private void cartridge$playModeScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
    // The offsets are not passed on; onScroll alone decides whether the wheel is swallowed,
    // whichever way it turns.
    if (PlayMode.onScroll())
      ci.cancel();
  }
}
