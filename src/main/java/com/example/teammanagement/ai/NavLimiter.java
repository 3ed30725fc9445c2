package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Throttles repeated navigation requests per mob. */
public final class NavLimiter {
    private static final class State {
        long lastMoveTick;
        Vec3 lastDest;
    }
    private static final Map<Mob, State> STATE = new WeakHashMap<>();

    private NavLimiter() {}

    /**
     * Issues a move order unless it repeats a recent destination or the per-mob cooldown has not elapsed.
     * @return true if a move order was accepted by the navigation
     */
    public static boolean maybeMoveTo(Mob mob, double x, double y, double z, double speed) {
        if (mob == null || mob.m_9236_() == null) return false;
        State s = STATE.computeIfAbsent(mob, m -> new State());

        long now = mob.m_9236_().m_46467_();

        int baseCooldown = Math.max(0, TeamConfig.COMMON.moveToCooldownTicks.get());
        double baseMinDelta = Math.max(0.0, TeamConfig.COMMON.moveToMinDelta.get());

        // Distance-aware throttling.
        // - close destinations relax cooldown/delta
        Vec3 desired = new Vec3(x, y, z);
        double dist;
        try { dist = mob.m_20182_().m_82554_(desired); } catch (Throwable t) { dist = Double.MAX_VALUE; }
        int cooldown = baseCooldown;
        double minDelta = baseMinDelta;
        if (dist < 4.0) {
            cooldown = Math.min(cooldown, 3);
            minDelta = Math.min(minDelta, 0.25);
        } else if (dist < 8.0) {
            cooldown = Math.min(cooldown, 5);
            minDelta = Math.min(minDelta, 0.50);
        }

        // Only suppress a repeated destination while the previous path is still running
        // or the mob is already there.
        boolean sameRecentDestination = (s.lastDest != null && s.lastDest.m_82557_(desired) < minDelta * minDelta);
        if (sameRecentDestination) {
            boolean navigationDone = false;
            try { navigationDone = mob.m_21573_().m_26571_(); } catch (Throwable ignored) {}
            if (!navigationDone || dist <= minDelta + 0.01) {
                PFStats.moveToDroppedDelta++;
                return false;
            }
        }

        // Enforce the per-mob cooldown in ticks.
        if (cooldown > 0 && (now - s.lastMoveTick) < cooldown) {
            PFStats.moveToDroppedCooldown++;
            return false;
        }

        Vec3 waypoint = NodeRouter.getWaypoint(mob, desired);
        boolean ok;
        try {
            ok = mob.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
        } catch (Throwable t) {
            ok = false;
        }

        // If the first attempt fails, try the waypoint shifted sideways to either side.
        if (!ok) {
            try {
                PFStats.moveToFallbackAttempted++;
                // Horizontal direction toward the waypoint.
                double vx = waypoint.f_82479_ - mob.m_20185_();
                double vz = waypoint.f_82481_ - mob.m_20189_();
                double len = Math.sqrt(vx * vx + vz * vz);
                if (len < 0.001) len = 1.0;
                // Perpendicular (+/-90°) offset direction.
                double nx = -vz / len;
                double nz = vx / len;

                double off = 0.75;
                boolean altOk =
                        mob.m_21573_().m_26519_(waypoint.f_82479_ + nx * off, waypoint.f_82480_, waypoint.f_82481_ + nz * off, speed)
                        || mob.m_21573_().m_26519_(waypoint.f_82479_ - nx * off, waypoint.f_82480_, waypoint.f_82481_ - nz * off, speed);
                if (altOk) {
                    ok = true;
                    PFStats.moveToFallbackSucceeded++;
                }
            } catch (Throwable ignored) {}
        }

        if (ok) {
            s.lastMoveTick = now;
            s.lastDest = desired;
            PFStats.moveToIssued++;
        }
        return ok;
    }
}
