package com.torrivio.cartridge.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * A dynamic GL texture whose image is replaced from a native RGBA buffer. Unlike
 * {@link net.minecraft.client.renderer.texture.DynamicTexture} it is updated in place
 * (sub-image upload).
 */
final class ScreenTexture extends AbstractTexture {
    private int width;
    private int height;

    /** Render thread only. Uploads a direct RGBA buffer. */
    void upload(ByteBuffer rgba, int width, int height) {
        RenderSystem.assertOnRenderThread();
        // Bad input is skipped silently. RGBA needs 4 bytes per pixel, so 256x224 needs 229,376
        // bytes.
        if (width <= 0 || height <= 0 || !rgba.isDirect() || rgba.capacity() < width * height * 4) {
            return;
        }
        // Storage is reallocated only when the size changes; otherwise the existing image is
        // overwritten in place.
        if (width != this.width || height != this.height) {
            TextureUtil.prepareImage(getId(), width, height);
            setFilter(false, false);
            this.width = width;
            this.height = height;
        }
        bind();
        // Unpack state may be left set by other GL code. It is reset so rows are read tightly
        // packed from the buffer start; 4-byte alignment always fits RGBA rows.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(rgba));
    }

    boolean hasImage() {
        // width becomes positive only once upload has allocated the image.
        return width > 0;
    }

    @Override
    public void load(ResourceManager resourceManager) {
        // Nothing to load; the image comes from upload().
    }
}
