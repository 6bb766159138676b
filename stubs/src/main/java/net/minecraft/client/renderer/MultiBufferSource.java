// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The batching source: takes every vertex and draws nothing. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return VertexConsumer.NONE;
        }

        public void endLastBatch() {
        }

        public void endBatch() {
        }
    }
}
