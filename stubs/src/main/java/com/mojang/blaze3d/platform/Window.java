// Stand-in for Blaze3D's Window: the game window's sizes; headless (no GLFW window) on the stand-in.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * Always 0 in this stub; the game's Window returns its GLFW handle.
     */
    private int width = 854;
    private int height = 480;
    private double guiScale = 2;

    /** The GLFW window handle; 0 while there is no real window. */
    public long getWindow() {
        return 0L;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
