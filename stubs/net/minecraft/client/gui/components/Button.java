// Stand-in for Minecraft's Button (the game cannot be had here): a labelled button, built as the game's builder does, that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Plumbing: the button is pressed (a click on it lands here). */
    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /** Its label, centred, white when active and grey when not. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Font font = Minecraft.m_91087_().f_91062_;
        String label = message.getString();
        graphics.m_280056_(font, label, x + (width - font.m_92895_(label)) / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0, true);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
