/*
 * Runs as the very first step of KeyboardHandler.keyPress; only the key, scan code and action
 * reach PlayMode, while the window and modifiers are ignored.
 */
package com.torrivio.cartridge.mixin.client;

import com.torrivio.cartridge.client.PlayMode;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Key events go to {@code PlayMode} first; a key it swallows never reaches Minecraft.
 */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

  @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
  private void cartridge$playModeKey(long window, int key, int scanCode, int action, int modifiers,
      CallbackInfo ci) {
    // Cancelling at HEAD skips the whole vanilla method body for this event.
    if (PlayMode.onKey(key, scanCode, action))
      ci.cancel();
  }
}
