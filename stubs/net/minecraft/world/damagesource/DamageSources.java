// Stand-in for Minecraft's DamageSources (the game cannot be had here): the damage sources the mod and the stand-in world deal.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource m_287172_() {
        return new DamageSource("genericKill", null, null, true);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null, false);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob, false);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player, false);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner, false);
    }
}
