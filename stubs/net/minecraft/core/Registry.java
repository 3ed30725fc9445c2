// Stand-in for Minecraft's Registry (the game cannot be had here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    T m_7745_(ResourceLocation id);

    ResourceLocation m_7981_(T value);
}
