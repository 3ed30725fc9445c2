// Stand-in for Minecraft's Options (the game cannot be had here): the Use key and the render distance.
package net.minecraft.client;

public class Options {
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
