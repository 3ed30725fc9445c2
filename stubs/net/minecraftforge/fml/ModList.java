// Stand-in for Forge's ModList (Forge cannot be had here): the ids of the mods the stand-in loader has loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final java.util.List<String> modClasses = new java.util.ArrayList<>();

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

    /** The names of the classes in the loaded mods' files, which Forge's scan data lets mods search for annotations. */
    public java.util.List<String> getModClasses() {
        return modClasses;
    }

    /** Loader plumbing: marks a mod as loaded. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
