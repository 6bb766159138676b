// Stand-in for Minecraft's TextureManager: textures by id. They live as long as the stand-in's GL textures do: the JVM, whichever client made them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    /**
     * Static, so every manager in this stub shares one map, unlike Minecraft, where each manager
     * has its own.
     */
    private static final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        texture.load(resourceManager);
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.releaseId();
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.get(path);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.releaseId();
    }
}
