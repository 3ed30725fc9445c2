/*
 * Registers one sound event in the "teammanagement" namespace through a Forge deferred register.
 * REGISTER has to be attached to the mod event bus before PLAYER_RECOVERY resolves.
 */
package com.example.teammanagement.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 模组音效注册。
 */
public final class ModSounds {
    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "teammanagement");

    /**
     * Forge calls the supplier only during registry events, so calling get() on this holder any
     * earlier fails.
     */
    public static final RegistryObject<SoundEvent> PLAYER_RECOVERY =
            REGISTER.register("player_recovery", () ->
                    SoundEvent.m_262824_(new ResourceLocation("teammanagement", "player_recovery")));
}
