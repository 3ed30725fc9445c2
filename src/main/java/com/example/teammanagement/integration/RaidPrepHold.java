/*
 * Resolves an optional goal class by name on first use, then reports whether a mob holds a
 * matching wrapped goal that passes the active check. When the class cannot be loaded, every check
 * answers false.
 */
package com.example.teammanagement.integration;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

public final class RaidPrepHold {

    private static volatile Class<?> cFollowerEdgeRelayGoal;
    private static volatile boolean resolved;

    private RaidPrepHold() { }

    private static void resolve() {
        if (resolved) return;
        // Double-checked lock: the volatile flag lets later calls skip the lock. It is set even
        // when loading fails, so the lookup runs only once.
        synchronized (RaidPrepHold.class) {
            if (resolved) return;
            try { cFollowerEdgeRelayGoal = Class.forName("com.example.soundattract.ai.FollowerEdgeRelayGoal"); }
            catch (Throwable ignored) { }
            resolved = true;
        }
    }

    /**
     * True if this mob currently has a running FollowerEdgeRelayGoal.
     * Always false when that goal class is not available.
     */
    public static boolean isEdgeReporting(Mob mob) {
        resolve();
        if (cFollowerEdgeRelayGoal == null) return false;
        try {
            for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                if (cFollowerEdgeRelayGoal.isInstance(w.m_26015_()) && w.m_7620_()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Always false. */
    public static boolean shouldSuppressAttacks(int teamId) {
        return false;
    }
}
