// Stand-in for Minecraft's MultiBufferSource (the game cannot be had here): a buffer per render type; nothing is drawn, so the vertices are dropped, but the text drawn into it is recorded where it lands on the screen.
package net.minecraft.client.renderer;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Plumbing: the text drawn into these buffers, at its place on the GUI-scaled screen. */
        public final List<GuiGraphics.Text> texts;
        private final Matrix4f projection;
        private final float width, height;

        /** Plumbing: the GUI's buffers, whose pose already gives screen places. */
        public BufferSource(List<GuiGraphics.Text> texts) {
            this(texts, null, 0, 0);
        }

        /** Plumbing: the level's buffers, whose poses give camera-space places that the projection puts on a width x height screen. */
        public BufferSource(List<GuiGraphics.Text> texts, Matrix4f projection, float width, float height) {
            this.texts = texts;
            this.projection = projection;
            this.width = width;
            this.height = height;
        }

        /** Plumbing: what Font.drawInBatch leaves here: the string at (x, y) under the pose, or nothing when it is behind the camera. */
        public void text(String text, Matrix4f pose, float x, float y, int color, boolean shadow) {
            Vector4f p = pose.transform(new Vector4f(x, y, 0.0f, 1.0f));
            if (projection != null) {
                projection.transform(p);
                if (p.w <= 0.0f) return;
                p.set(width * (0.5f + 0.5f * p.x / p.w), height * (0.5f - 0.5f * p.y / p.w), 0.0f, 1.0f);
            }
            texts.add(new GuiGraphics.Text(text, p.x, p.y, color, shadow));
        }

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
