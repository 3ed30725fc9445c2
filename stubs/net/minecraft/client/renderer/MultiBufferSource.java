// Stand-in for Minecraft's MultiBufferSource (the game cannot be had here): a buffer per render type; nothing is drawn, so the vertices are dropped.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer discard = new VertexConsumer() {
            @Override
            public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
                return this;
            }

            @Override
            public void m_5752_() {
            }
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return discard;
        }

        public void m_109912_(RenderType type) {
        }
    }
}
