// Stand-in for Minecraft's KeyboardHandler: key events, handed to the screen or the key bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event from the window. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window == 0L) {
            InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        }
        // No F3, screenshot or Escape handling here, unlike Minecraft.
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(key, scanCode, modifiers);
            else screen.keyPressed(key, scanCode, modifiers);
            return;
        }
        InputConstants.Key input = InputConstants.getKey(key, scanCode);
        KeyMapping.set(input, action != GLFW.GLFW_RELEASE);
    }
}
