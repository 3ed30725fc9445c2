/*
 * Turns a far move target into a waypoint on the straight line toward it, no farther from the mob
 * than the configured threshold; disabled routing, a non-positive threshold, a near target, null
 * input or any failure return the target itself.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Splits long moves into hops: a far target is approached one long_distance_threshold at a time. */
public final class NodeRouter {
    private NodeRouter() {}

    public static Vec3 getWaypoint(Mob mob, Vec3 target) {
        if (mob == null || target == null) return target;
        try {
            if (!TeamConfig.COMMON.enableNodeRouter.get()) return target;
            double threshold = TeamConfig.COMMON.longDistanceThreshold.get();
            Vec3 from = mob.m_20182_();
            double dist = from.m_82554_(target);
            if (threshold <= 0.0 || dist <= threshold) return target;
            // With threshold 32 and distance 100, the offset is scaled by 0.32, so the waypoint
            // lies 32 units along the line.
            return from.m_82549_(target.m_82546_(from).m_82490_(threshold / dist));
        } catch (Throwable t) {
            return target;
        }
    }
}
