// Stand-in for Minecraft's Screenshot: nothing is drawn on the stand-in, so there is no picture to save.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    public static void grab(File gameDirectory, String fileName, RenderTarget target, Consumer<Component> messages) {
        // Always reports failure; Minecraft saves a PNG.
        messages.accept(Component.translatable("screenshot.failure", "no picture on the stand-in"));
    }
}
