// Stand-in for Blaze3D's TextureUtil: texture ids and image allocation.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public final class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }

    public static void prepareImage(int id, int width, int height) {
        GlStateManager._bindTexture(id);
        // Blaze3D also sets the texture's mipmap-level parameters here; this stub does not.
        GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }
}
