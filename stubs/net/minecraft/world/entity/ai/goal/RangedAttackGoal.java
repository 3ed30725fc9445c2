// Stand-in for Minecraft's RangedAttackGoal (the game cannot be had here): keep in range and in sight of the target and shoot at an interval.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedAttackMob;
    private final double speedModifier;
    private final int attackInterval;
    private final float attackRadiusSqr;
    private int attackTime = -1;
    private int seeTime;

    public RangedAttackGoal(RangedAttackMob rangedMob, double speedModifier, int attackInterval, float attackRadius) {
        this.rangedAttackMob = rangedMob;
        this.mob = (Mob) rangedMob;
        this.speedModifier = speedModifier;
        this.attackInterval = attackInterval;
        this.attackRadiusSqr = attackRadius * attackRadius;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_();
    }

    @Override
    public void m_8041_() {
        seeTime = 0;
        attackTime = -1;
    }

    @Override
    public void m_8037_() {
        LivingEntity t = mob.m_5448_();
        if (t == null) return;
        boolean sees = mob.m_21574_().m_148306_(t);
        seeTime = sees ? seeTime + 1 : 0;
        double d = mob.m_20280_(t);
        if (d <= attackRadiusSqr && seeTime >= 5) mob.m_21573_().m_26573_(); else mob.m_21573_().m_5624_(t, speedModifier);
        mob.m_21563_().m_24960_(t, 30f, 30f);
        if (--attackTime == 0) {
            if (!sees) return;
            // The game passes a power of distance over attack radius, clamped 0.1 to 1, and
            // derives the next delay from it; here power is 1 and the delay fixed.
            rangedAttackMob.performRangedAttack(t, 1.0f);
            attackTime = attackInterval;
        } else if (attackTime < 0) {
            attackTime = attackInterval;
        }
    }
}
