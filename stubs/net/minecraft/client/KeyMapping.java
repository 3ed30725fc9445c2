// Stand-in for Minecraft's KeyMapping (the game cannot be had here): a named key whose presses are counted until consumed.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in plumbing: the key goes down (one click) or up, as the keyboard would report it. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }
}
