// Stand-in for Forge's ForgeRegistries (Forge cannot be had here): the registries this mod adds to.
package net.minecraftforge.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = BuiltInRegistries.f_257033_;
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new DefaultedRegistry<>("empty");
}
