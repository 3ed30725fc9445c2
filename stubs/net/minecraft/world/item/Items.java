// Stand-in for Minecraft's Items (the game cannot be had here): air, and the weapons the stand-in mobs hold.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new ProjectileWeaponItem(new Item.Properties().m_41487_(1), UseAnim.CROSSBOW));

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
    }
}
