// Stand-in for Minecraft's Blocks (the game cannot be had here): air, a solid block and water to build scenes with, and the mob heads the HUD shows.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(false, false), false);
    public static final Block STONE = register("stone", new Block(true, false), true);
    public static final Block WATER = register("water", new Block(false, true), false);
    public static final Block f_50310_ = register("skeleton_skull", new Block(true, false), true);
    public static final Block f_50312_ = register("wither_skeleton_skull", new Block(true, false), true);
    public static final Block f_50314_ = register("zombie_head", new Block(true, false), true);
    public static final Block f_50318_ = register("creeper_head", new Block(true, false), true);
    public static final Block f_50320_ = register("dragon_head", new Block(true, false), true);
    public static final Block f_260630_ = register("piglin_head", new Block(true, false), true);

    private static Block register(String path, Block block, boolean hasItem) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        BuiltInRegistries.f_256975_.register(id, block);
        // The item is a plain Item, not a block item that places the block as in the game.
        if (hasItem) block.setItem(BuiltInRegistries.f_257033_.register(id, new Item(new Item.Properties())));
        return block;
    }
}
