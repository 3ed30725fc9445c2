// Stand-in for Forge's ModList (Forge cannot be had here): the ids of the mods the stand-in loader has loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("forge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Loader plumbing: marks a mod as loaded. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
