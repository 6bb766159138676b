package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.lwjgl.glfw.GLFW;

/**
 * Thin wrappers around client-side Minecraft access: input, cursor, camera, light and textures.
 */
public final class ClientCompat {
    private ClientCompat() {}

    // ───────── Input ─────────

    /** The key of a GLFW key event. */
    public static InputConstants.Key key(int keyCode, int scanCode) {
        return InputConstants.getKey(keyCode, scanCode);
    }

    /** F1 to F25. */
    public static boolean isFunctionKey(int keyCode) {
        // This relies on GLFW numbering F1 through F25 as one unbroken run of key codes.
        return keyCode >= GLFW.GLFW_KEY_F1 && keyCode <= GLFW.GLFW_KEY_F25;
    }

    public static boolean matches(KeyMapping mapping, int keyCode, int scanCode) {
        return mapping.matches(keyCode, scanCode);
    }

    public static boolean shiftDown() {
        return Screen.hasShiftDown();
    }

    // ───────── Cursor ─────────

    /** Hides or shows the OS cursor where it is. */
    public static void hideCursor(boolean hide) {
        Minecraft mc = Minecraft.getInstance();
        // Passing the current mouse position keeps the cursor where it is, so it does not jump
        // when the mode changes.
        InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(),
                hide ? GLFW.GLFW_CURSOR_HIDDEN : GLFW.GLFW_CURSOR_NORMAL, mc.mouseHandler.xpos(), mc.mouseHandler.ypos());
    }

    /** Moves the hidden cursor (mouse play only moves it while it is hidden). */
    public static void setCursor(double x, double y) {
        // This always sets the hidden mode, so calling it also hides a cursor that was showing;
        // the cursor lands at x, y.
        InputConstants.grabOrReleaseMouse(Minecraft.getInstance().getWindow().getWindow(), GLFW.GLFW_CURSOR_HIDDEN, x, y);
    }

    /** The cursor position in window pixels, {x, y}. */
    public static double[] cursor() {
        Minecraft mc = Minecraft.getInstance();
        // Each call makes a new array, so a caller may keep or change it.
        return new double[] {mc.mouseHandler.xpos(), mc.mouseHandler.ypos()};
    }

    // ───────── Camera and light ─────────

    public static Vec3 cameraPosition() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    public static Vector3fc cameraForward() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
    }

    /** The packed block and sky light at a position. */
    public static int lightAt(Level level, BlockPos pos) {
        // Block light and sky light are packed into one int, in the form the level renderer uses
        // for lightmap lookups.
        return LevelRenderer.getLightColor(level, pos);
    }

    // ───────── Textures ─────────

    /** Sets a pixel from ABGR (red in the low byte). */
    public static void setPixelAbgr(NativeImage image, int x, int y, int abgr) {
        // NativeImage names this RGBA but takes the int with red in the low byte, which is why the
        // value passes through unchanged.
        image.setPixelRGBA(x, y, abgr);
    }

    /** A texture of the image, uploaded now; {@code name} only labels it for debugging. */
    public static AbstractTexture texture(String name, NativeImage image) {
        return new DynamicTexture(image);
    }
}
