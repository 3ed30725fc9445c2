// Stand-in for TaCZ's InteractKey (the mod cannot be had here): the gun Interact key mapping.
package com.tacz.guns.client.input;

import net.minecraft.client.KeyMapping;

public class InteractKey {
    public static final KeyMapping INTERACT_KEY = new KeyMapping("key.tacz.interact.desc", 79, "key.category.tacz");
}
