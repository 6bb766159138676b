// Stand-in for Blaze3D's NativeImage: an RGBA image in native memory.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA(4);

        final int components;

        Format(int components) {
            this.components = components;
        }
    }

    private final Format format;
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        long size = (long) width * height * format.components;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private long at(int x, int y) {
        if (pixels == 0) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return pixels + ((long) y * width + x) * 4;
    }

    /** Sets a pixel from ABGR (R in the low byte, as the bytes sit in memory). */
    public void setPixelRGBA(int x, int y, int abgr) {
        MemoryUtil.memPutInt(at(x, y), abgr);
    }

    /** Uploads the whole image into the bound texture at (x, y). */
    public void upload(int level, int x, int y, boolean close) {
        // Unlike the game's NativeImage, this leaves earlier unpack row length and skips in force.
        GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, level, x, y, width, height,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        if (close) close();
    }

    @Override
    public void close() {
        if (pixels != 0) MemoryUtil.nmemFree(pixels);
        pixels = 0;
    }
}
