// Stand-in for Minecraft's FluidTags (the game cannot be had here): the water tag this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(ResourceKey.<Fluid>createRegistryKey(new ResourceLocation("minecraft", "fluid")), new ResourceLocation("minecraft", "water"));
}
