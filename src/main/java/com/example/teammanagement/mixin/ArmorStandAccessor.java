/*
 * Mixin invoker interface: casting an ArmorStand to it lets callers reach the stand's setMarker
 * through the prefixed method.
 */
package com.example.teammanagement.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker mixin exposing ArmorStand's setMarker method.
 */
@Mixin(ArmorStand.class)
public interface ArmorStandAccessor {
    @Invoker("setMarker")
    void teammanagement$setMarker(boolean marker);
}
