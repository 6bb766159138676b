package com.torrivio.cartridge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Public access to render types and box drawing helpers. */
public final class CartridgeRenderTypes {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CartridgeRenderTypes() {
    }

    /** Text render type for the given texture. */
    public static RenderType text(ResourceLocation texture) {
        return RenderType.text(texture);
    }

    /** Cutout entity render type without face culling. */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** A filled box in the given colour. */
    public static void filledBox(PoseStack pose, Draw buffers,
            AABB box, float r, float g, float b, float a) {
        // Box corners come straight from the AABB. The colour components are floats passed through
        // to LevelRenderer and drawn into the debug filled-box buffer.
        LevelRenderer.addChainedFilledBoxVertices(pose,
                buffers.getBuffer(RenderType.debugFilledBox()),
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, r, g, b, a);
    }

    /** The outline of a box in the given colour. */
    public static void outlineBox(PoseStack pose, Draw buffers,
            AABB box, float r, float g, float b, float a) {
        // The edges are drawn into the lines buffer, so the outline uses that render type's line
        // settings.
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                box, r, g, b, a);
    }
}
