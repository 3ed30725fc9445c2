// Stand-in for Minecraft's GoalSelector (the game cannot be had here): runs the goals by priority and flags, as the game arbitrates them each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_25363_(Goal goal) {
        for (WrappedGoal w : availableGoals) if (w.m_26015_() == goal && w.m_7620_()) w.m_8041_();
        availableGoals.removeIf(w -> w.m_26015_() == goal);
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    /** Stops goals that cannot continue, starts usable goals whose flags are free or held by lower-priority interruptable goals, then ticks the running ones. */
    public void tick() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() || !availableGoals.contains(w)) continue;
            boolean free = true;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal holder = lockedFlags.get(f);
                if (holder != null && !holder.canBeReplacedBy(w)) {
                    free = false;
                    break;
                }
            }
            if (!free || !w.m_8036_()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal holder = lockedFlags.get(f);
                if (holder != null) holder.m_8041_();
                lockedFlags.put(f, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_()) w.m_8037_();
        }
    }
}
