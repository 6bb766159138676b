// Stand-in for Minecraft's DynamicTexture: a texture made from a NativeImage, uploaded when made.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        // Prepares and uploads at once; Minecraft defers both to the render thread when made off
        // it.
        TextureUtil.prepareImage(getId(), pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public void upload() {
        bind();
        pixels.upload(0, 0, 0, false);
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    @Override
    public void close() {
        pixels.close();
        releaseId();
    }
}
