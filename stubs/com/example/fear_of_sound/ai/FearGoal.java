// Stand-in for Fear of Sound's FearGoal (the mod cannot be had here): a mob that hears a sound close by freezes in fear for a while.
package com.example.fear_of_sound.ai;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public class FearGoal extends Goal {
    private static final int FEAR_TICKS = 60;
    private final Mob mob;
    private long heardAt = Long.MIN_VALUE;
    private int fearLeft;

    public FearGoal(Mob mob) {
        this.mob = mob;
    }

    /** A sound played in the last second within its reach (16 blocks a unit of volume) that it has not yet been scared by. */
    @Override
    public boolean m_8036_() {
        Level level = mob.m_9236_();
        for (Level.PlayedSound s : level.playedSounds) {
            if (s.gameTime() <= heardAt || level.m_46467_() - s.gameTime() > 20) continue;
            double reach = 16.0 * s.volume();
            if (mob.m_20183_().m_123331_(s.pos()) <= reach * reach) {
                heardAt = s.gameTime();
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        fearLeft = FEAR_TICKS;
    }

    @Override
    public boolean m_8045_() {
        return fearLeft > 0;
    }

    @Override
    public void m_8037_() {
        fearLeft--;
        mob.m_21573_().m_26573_();
    }
}
