// Stand-in for Minecraft's RenderType (the game cannot be had here): a named way of drawing; only the GUI one this mod asks for.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI = new RenderType("gui");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_285907_() {
        return GUI;
    }

    @Override
    public String toString() {
        return name;
    }
}
