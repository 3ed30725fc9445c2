// Stand-in for Sound Attract's StealthDetectionEvents (the mod cannot be had here): how far a mob notices a target, from its follow range.
package com.example.soundattract.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StealthDetectionEvents {
    /** The player is within the stealth range and in the mob's line of sight. */
    public static boolean canMobDetectPlayer(Mob mob, Player player) {
        return mob.m_20270_(player) <= getRealisticStealthDetectionRange(player, mob, mob.m_9236_()) && mob.m_142582_(player);
    }

    public static double getRealisticStealthDetectionRange(Mob target, Mob looker, Level level) {
        return range(target, looker);
    }

    public static double getRealisticStealthDetectionRange(Player target, Mob looker, Level level) {
        return range(target, looker);
    }

    /** The looker's follow range, halved for a sneaking target and quartered for an invisible one. */
    private static double range(LivingEntity target, Mob looker) {
        double r = looker.m_21204_().getValue(Attributes.FOLLOW_RANGE);
        if (target.m_6144_()) r *= 0.5;
        if (target.isInvisible()) r *= 0.25;
        return r;
    }
}
