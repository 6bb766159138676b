// Stand-in for Minecraft's MouseHandler: the cursor and its buttons, handed to the screen or the key bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    /** A button event from the window. */
    public void onPress(long window, int button, int action, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) screen.mouseClicked(guiX(), guiY(), button);
            else if (action == GLFW.GLFW_RELEASE) screen.mouseReleased(guiX(), guiY(), button);
            return;
        }
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == GLFW.GLFW_PRESS);
    }

    /** A scroll event from the window. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
        } else if (minecraft.player != null && yOffset != 0) {
            var inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
        }
    }

    /** A cursor move from the window. */
    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Files dropped onto the window. */
    public void onDrop(long window, List<Path> paths) {
        if (minecraft.screen != null) minecraft.screen.onFilesDrop(paths);
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /**
     * There is no window-focus check and the screen is not closed here, unlike Minecraft's
     * grabMouse.
     */
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR_DISABLED, xpos, ypos);
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR_NORMAL, xpos, ypos);
    }
}
