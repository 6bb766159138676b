// Stand-in for Minecraft's AbstractTexture: a GL texture id, bound and filtered.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        RenderSystem.assertOnRenderThread();
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    /**
     * Only stores the flags; Minecraft also sets the bound texture's GL filter parameters.
     */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager resourceManager);

    @Override
    public void close() {
    }
}
