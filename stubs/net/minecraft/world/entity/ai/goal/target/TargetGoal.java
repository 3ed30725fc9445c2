// Stand-in for Minecraft's TargetGoal (the game cannot be had here): a goal that picks the mob's target and keeps it while valid.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean mustSee;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.mustSee = mustSee;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() {
        return f_26135_.m_21204_().getValue(Attributes.FOLLOW_RANGE);
    }

    /** Keeps the target while it lives, stays in follow range and (when it must be seen) in sight. */
    @Override
    public boolean m_8045_() {
        LivingEntity t = f_26135_.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        if (f_26135_.m_20280_(t) > getFollowDistance() * getFollowDistance()) return false;
        if (mustSee && !f_26135_.m_21574_().m_148306_(t)) return false;
        f_26135_.m_6710_(t);
        return true;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
    }
}
