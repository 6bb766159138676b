// Stand-in for Blaze3D's GlStateManager: a software texture store that keeps every uploaded pixel.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class GlStateManager {
    /** A texture's current image: tightly packed RGBA rows. */
    public record Image(int width, int height, byte[] rgba) {
    }

    private static final Map<Integer, Image> TEXTURES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static int bound;
    private static int rowLength, skipPixels, skipRows;

    public static int _genTexture() {
        int id = NEXT_ID.getAndIncrement();
        TEXTURES.put(id, new Image(0, 0, new byte[0]));
        return id;
    }

    public static void _deleteTexture(int id) {
        TEXTURES.remove(id);
        if (bound == id) bound = 0;
    }

    public static void _bindTexture(int id) {
        bound = id;
    }

    public static void _pixelStore(int name, int value) {
        switch (name) {
            case GL11.GL_UNPACK_ROW_LENGTH -> rowLength = value;
            case GL11.GL_UNPACK_SKIP_PIXELS -> skipPixels = value;
            case GL11.GL_UNPACK_SKIP_ROWS -> skipRows = value;
            default -> { }
        }
    }

    /** Allocates the bound texture's image (level 0 only; contents cleared). */
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height,
                                   int border, int format, int type, long pixels) {
        if (level != 0 || bound == 0) return;
        byte[] rgba = new byte[width * height * 4];
        if (pixels != 0) MemoryUtil.memByteBuffer(pixels, rgba.length).get(0, rgba);
        TEXTURES.put(bound, new Image(width, height, rgba));
    }

    /** Copies RGBA pixels from native memory into the bound texture, as the driver would. */
    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height,
                                      int format, int type, long pixels) {
        Image image = TEXTURES.get(bound);
        if (level != 0 || image == null || x < 0 || y < 0
                || x + width > image.width() || y + height > image.height()) return;
        // Format and type are ignored; pixels are always read as 4-byte RGBA, where OpenGL
        // converts by format and type.
        int stride = (rowLength > 0 ? rowLength : width) * 4;
        ByteBuffer src = MemoryUtil.memByteBuffer(pixels, stride * (skipRows + height));
        for (int row = 0; row < height; row++) {
            src.get((skipRows + row) * stride + skipPixels * 4, image.rgba(),
                    ((y + row) * image.width() + x) * 4, width * 4);
        }
    }

    /** What a texture holds now (for reading back a frame), or null for no such texture. */
    public static Image image(int id) {
        Image image = TEXTURES.get(id);
        return image == null ? null : new Image(image.width(), image.height(), image.rgba().clone());
    }
}
