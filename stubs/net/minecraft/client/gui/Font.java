// Stand-in for Minecraft's Font (the game cannot be had here): text measured at the game's 6 pixels a character, 9 a line; text drawn into buffers is recorded there.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.replaceAll("\u00a7.", "").length() * 6;
    }

    /** Leaves the string in the buffers (recorded where it lands); answers the x where the text ends, as the game does. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
                         DisplayMode mode, int backgroundColor, int packedLight) {
        if (text != null && buffers instanceof MultiBufferSource.BufferSource b) b.text(text, matrix, x, y, color, shadow);
        return (int) (x + m_92895_(text)) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        SEE_THROUGH
    }
}
