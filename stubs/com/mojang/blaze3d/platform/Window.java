// Stand-in for Mojang's Window (the game cannot be had here): a window of a given size in pixels and its GUI-scaled size, with the GUI scale chosen automatically as the game does.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    /** Plumbing: the size in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int m_85445_() {
        return (width + guiScale - 1) / guiScale;
    }

    public int m_85446_() {
        return (height + guiScale - 1) / guiScale;
    }
}
