// Stand-in for Minecraft's TargetingConditions (the game cannot be had here): whether a mob may target an entity within a range.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class TargetingConditions {
    private double range = -1.0;
    private Predicate<LivingEntity> selector;
    private boolean checkLineOfSight = true;

    public static TargetingConditions forCombat() {
        return new TargetingConditions();
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    /** Alive, not the looker, not a creative or spectating player, within range, passing the selector and in sight. */
    public boolean test(LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.m_6084_() || target.isInvulnerable()) return false;
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        if (selector != null && !selector.test(target)) return false;
        if (range > 0 && looker.m_20280_(target) > range * range) return false;
        return !checkLineOfSight || !(looker instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
