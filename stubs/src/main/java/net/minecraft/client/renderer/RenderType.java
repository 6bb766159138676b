// Stand-in for Minecraft's RenderType: how a batch of vertices is drawn, named by kind and texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only a name and texture, with no render state; text and entityCutoutNoCull make a new
 * instance per call, where Minecraft memoizes them.
 */
public final class RenderType {
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box", null);
    private static final RenderType LINES = new RenderType("lines", null);
    private final String name;
    @Nullable private final ResourceLocation texture;

    private RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType lines() {
        return LINES;
    }

    @Nullable
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + (texture != null ? "[" + texture + "]" : "");
    }
}
