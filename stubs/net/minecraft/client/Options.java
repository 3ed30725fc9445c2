// Stand-in for Minecraft's Options (the game cannot be had here): the Use key, the key mappings registered, and the render distance.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    /** Plumbing: every key mapping, the game's own and those RegisterKeyMappingsEvent adds (the game's keyMappings array). */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92095_));
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
