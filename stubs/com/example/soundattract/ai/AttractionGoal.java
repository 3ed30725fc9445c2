// Stand-in for Sound Attract's AttractionGoal (the mod cannot be had here): an idle mob walks to the nearest sound it hears, once per sound.
package com.example.soundattract.ai;

import java.util.EnumSet;

import com.example.soundattract.tracking.SoundTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class AttractionGoal extends Goal {
    private final Mob mob;
    private final double speed;
    private BlockPos target, reached;

    public AttractionGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null) return false;
        SoundTracker.SoundRecord sound = SoundTracker.findNearestSound(mob, mob.m_9236_(), mob.m_20183_(), mob.m_146892_());
        if (sound == null || sound.pos.equals(reached) || mob.m_20183_().m_123331_(sound.pos) <= 4) return false;
        target = sound.pos;
        return true;
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, speed);
    }

    @Override
    public boolean m_8045_() {
        return mob.m_5448_() == null && !mob.m_21573_().m_26571_();
    }

    /** The sound is investigated once: the mob does not go back to it once its walk ended (not when another goal interrupted it). */
    @Override
    public void m_8041_() {
        if (mob.m_21573_().m_26571_()) reached = target;
        mob.m_21573_().m_26573_();
    }
}
