// Stand-in for Minecraft's Style (the game cannot be had here): only the text colour this mod reads.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null);
    private final TextColor color;

    Style(TextColor color) {
        this.color = color;
    }

    public TextColor m_131135_() {
        return color;
    }
}
