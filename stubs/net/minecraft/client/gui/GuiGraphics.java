// Stand-in for Minecraft's GuiGraphics (the game cannot be had here): draws nothing, but records the text and rectangles drawn, at their place on the GUI-scaled screen, in lists a test can read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** A string drawn at (x, y) on the GUI-scaled screen: by the GUI after the pose in force, or into the level's buffers through the projection. */
    public record Text(String text, float x, float y, int color, boolean shadow) {
    }

    /** A filled rectangle, after the pose in force; colorFrom == colorTo unless it is a gradient from top to bottom. */
    public record Rect(float x1, float y1, float x2, float y2, int colorFrom, int colorTo) {
    }

    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(texts);
    public final List<Rect> rects = new ArrayList<>();

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.m_271703_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        m_280024_(x1, y1, x2, y2, color, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        Vector3f a = at(Math.min(x1, x2), Math.min(y1, y2));
        Vector3f b = at(Math.max(x1, x2), Math.max(y1, y2));
        rects.add(new Rect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), colorFrom, colorTo));
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                          int textureWidth, int textureHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    private Vector3f at(float x, float y) {
        return pose.m_85850_().m_252922_().transformPosition(x, y, 0.0f, new Vector3f());
    }
}
