/*
 * Registers the team_stick item under the teammanagement namespace through a deferred register,
 * which Forge fills only once REGISTER is attached to the mod event bus.
 */
package com.example.teammanagement.registry;

import com.example.teammanagement.item.TeamStickItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Mod item registration.
 */
public final class ModItems {
    private ModItems() {}

    public static final DeferredRegister<Item> REGISTER =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teammanagement");

    /**
     * TEAM_STICK.get() works only after registration has run.
     */
    public static final RegistryObject<Item> TEAM_STICK =
            REGISTER.register("team_stick", () -> new TeamStickItem(new Item.Properties()));
}
