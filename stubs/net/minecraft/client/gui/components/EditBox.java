// Stand-in for Minecraft's EditBox (the game cannot be had here): a one-line text field with a maximum length that takes typed characters while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    /** Plumbing: a typed character goes on the end while focused, if it is allowed in chat and there is room. */
    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!active || !visible || !isFocused()) return false;
        if (c == '\u00a7' || c < ' ' || c == 127) return false;
        if (value.length() < maxLength) value = value + c;
        return true;
    }

    /** Its frame and its text. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        graphics.m_280056_(font, value, x + 4, y + (height - 8) / 2, active ? 0xE0E0E0 : 0x707070, true);
    }
}
