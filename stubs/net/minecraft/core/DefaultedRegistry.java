// Stand-in for Minecraft's DefaultedRegistry (the game cannot be had here): ids to values both ways, answering the default value for an unknown id.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's registries, which refuse writes once frozen, this one accepts register at any
 * time and overwrites a repeated id.
 */
public class DefaultedRegistry<T> implements Registry<T>, net.minecraftforge.registries.IForgeRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public DefaultedRegistry(String defaultKey) {
        this.defaultKey = new ResourceLocation("minecraft", defaultKey);
    }

    @Override
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null ? v : byId.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }
}
