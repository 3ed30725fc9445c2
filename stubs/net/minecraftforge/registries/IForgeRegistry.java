// Stand-in for Forge's IForgeRegistry (Forge cannot be had here): a registry as Forge exposes it.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);

    <I extends V> I register(ResourceLocation id, I value);
}
