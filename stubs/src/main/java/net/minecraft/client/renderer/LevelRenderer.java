// Stand-in for Minecraft's LevelRenderer: each frame runs the block entity renderers near the camera and the level stage event; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private final Minecraft minecraft;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Makes the renderers from what is registered (after the registration events). */
    public void onResourceManagerReload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(minecraft.font));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderLevel(DeltaTracker deltaTracker, Camera camera) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (renderers == null) onResourceManagerReload();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (BlockEntity be : List.copyOf(level.blockEntities())) {
            BlockEntityRenderer renderer = renderers.get(be.getType());
            if (renderer == null || !renderer.shouldRenderOffScreen(be) && !renderer.shouldRender(be, cam)) continue;
            BlockPos pos = be.getBlockPos();
            pose.pushPose();
            pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            renderer.render(be, partialTick, pose, buffers, getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Only this one stage is posted, and only block entities are drawn before it, where
        // Minecraft posts many stages around its full render.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this,
                new PoseStack(), deltaTracker, camera));
        buffers.endBatch();
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Every position gets full block and sky light here, where Minecraft reads the level's
        // light.
        return LightTexture.FULL_BRIGHT;
    }

    /**
     * Adds no vertices, unlike Minecraft.
     */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer consumer, double minX, double minY,
                                                   double minZ, double maxX, double maxY, double maxZ, float r,
                                                   float g, float b, float a) {
    }

    /**
     * Draws no lines, unlike Minecraft.
     */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b,
                                     float a) {
    }
}
