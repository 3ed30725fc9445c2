// Stand-in for Minecraft's BuiltInRegistries (the game cannot be had here): the registries this mod looks things up in.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = new DefaultedRegistry<>("pig");

    static {
        for (var e : EntityType.BY_ID.entrySet()) f_256780_.register(e.getKey(), e.getValue());
        Blocks.STONE.defaultBlockState(); // the blocks register themselves as their class loads, as the game's bootstrap has them
    }
}
