/*
 * Moves a team leader mob toward a destination that TeamTriangulationManager chooses while its
 * team's order is MARCH. The start check rejects downed mobs, mobs with the reviving tag, mobs
 * whose directive goals are disabled, and non-leaders. It also rejects a leader whose live target
 * DetectionUtil.isSeenBy reports, and it rescans the destination at most once per configured
 * interval. Each tick, at most once per repath interval, it clamps the destination inside the
 * world border, routes it through NodeRouter, lets WorldBorderHelper steer first, then requests a
 * climb and moves through NavLimiter. teamId, dest and both tick stamps persist between calls and
 * are reset when the goal stops.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamTriangulationManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Leader triangulation movement used during ordered MARCH.
 *
 * Recomputes targets via the triangulation scanner and simply paths the leader that way.
 */
public class TeamTriangulationGoal extends Goal {

    private final Mob mob;
    /**
     * Cached by the start check and compared with the mob's current team while running; 0 after
     * stop.
     */
    private int teamId;

    /**
     * The raw scanner result; it is clamped to the border only where it is used.
     */
    private Vec3 dest;

    /**
     * -1 means no scan or repath has happened yet, which forces one on the next call.
     */
    private long lastScanTick = -1L;
    private long lastRepathTick = -1L;

    public TeamTriangulationGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return false;

        try {
            // A failing downed lookup is ignored, so the check then proceeds as if the mob were
            // not downed.
            if (DownedManager.isEnabled() && DownedManager.isDowned(this.mob)) return false;
        } catch (Throwable ignored) {
        }

        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {
        }

        if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) {
            return false;
        }

        this.teamId = TeamManager.getTeamId(this.mob.m_20148_());
        if (this.teamId <= 0) return false;
        if (TeamManager.getRole(this.mob.m_20148_()) != TeamRole.LEADER) return false;

        LivingEntity leaderEnt = TeamManager.getLeaderEntity(this.teamId);
        // The team's registered leader must be this very mob, not just any mob with the LEADER
        // role.
        if (!(leaderEnt instanceof Mob m) || m != this.mob) return false;

        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        LivingEntity cur = this.mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                if (DetectionUtil.isSeenBy(this.mob, cur)) return false;
            } catch (Throwable ignored) {
            }
        }

        long now = level.m_46467_();
        int scanInterval = 40;
        try {
            Object o = TeamConfig.COMMON.triangulationScanIntervalTicks.get();
            // Values of 0 or below become 1; a non-Integer config value keeps the default of 40.
            if (o instanceof Integer i) scanInterval = Math.max(1, i);
        } catch (Throwable ignored) {
        }

        // With an interval of 40 and lastScanTick 100, tick 139 keeps the cached dest and tick 140
        // rescans.
        if (this.dest == null || this.lastScanTick < 0L || now - this.lastScanTick >= scanInterval) {
            Vec3 next = TeamTriangulationManager.findTriangulationTarget(level, this.mob, this.teamId, now, this.mob.m_217043_());
            this.lastScanTick = now;
            if (next == null) {
                // Clearing dest makes the next check rescan at once instead of waiting out the
                // interval.
                this.dest = null;
                return false;
            }
            this.dest = next;
        }

        return this.dest != null;
    }

    @Override
    public boolean m_8045_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel)) return false;

        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(this.mob)) return false;
        } catch (Throwable ignored) {
        }

        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {
        }

        if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) {
            return false;
        }

        if (this.teamId <= 0) return false;
        // A team change since the start check ends the goal.
        if (TeamManager.getTeamId(this.mob.m_20148_()) != this.teamId) return false;
        if (TeamOrders.getOrder(this.teamId) != TeamOrders.Order.MARCH) return false;

        LivingEntity cur = this.mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                if (DetectionUtil.isSeenBy(this.mob, cur)) return false;
            } catch (Throwable ignored) {
            }
        }

        if (this.dest == null) return false;
        // Runs only while m_82554_ reports more than 2.25 between the mob and the clamped
        // destination.
        return this.mob.m_20182_().m_82554_(clampToWorldBorder(this.dest)) > 2.25;
    }

    @Override
    public void m_8056_() {
        // Resetting the stamp lets the m_8037_ call below path at once instead of waiting out the
        // repath interval.
        this.lastRepathTick = -1L;
        this.m_8037_();
    }

    @Override
    public void m_8037_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return;
        if (this.dest == null) return;

        long now = level.m_46467_();
        int repathInterval = 20;
        try {
            Object o = TeamConfig.COMMON.triangulationRepathIntervalTicks.get();
            if (o instanceof Integer i) repathInterval = Math.max(1, i);
        } catch (Throwable ignored) {
        }

        // With an interval of 20 and lastRepathTick 200, ticks 201 to 219 return early and tick
        // 220 paths again.
        if (this.lastRepathTick >= 0L && now - this.lastRepathTick < repathInterval) return;
        this.lastRepathTick = now;

        double speed = 1.15;
        try {
            Object o = TeamConfig.COMMON.triangulationMoveSpeed.get();
            // A non-Double value keeps 1.15, and the speed has no lower bound here.
            if (o instanceof Double d) speed = d;
        } catch (Throwable ignored) {
        }

        // Safety: never instruct a marching leader to path beyond the current border.
        Vec3 clamped = this.dest;
        try {
            clamped = clampToWorldBorder(this.dest);
        } catch (Throwable ignored) {
        }

        Vec3 wp;
        try {
            wp = NodeRouter.getWaypoint(this.mob, clamped);
        } catch (Throwable ignored) {
            // If routing fails, the leader heads straight for the clamped destination.
            wp = clamped;
        }

        try {
            // When the helper has issued its own border-steering move, this tick's normal path is
            // skipped.
            if (WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, speed)) return;

            // When navigation signals it, allow climbing attempts toward the waypoint.
            int stuckHint = 0;
            try {
                // A true m_26571_ result raises the climb hint to 10; otherwise it stays 0.
                if (this.mob.m_21573_().m_26571_()) stuckHint = 10;
            } catch (Throwable ignored) {
            }
            StrategicClimbManager.maybeRequestClimbForMove(this.mob, wp, stuckHint);

            NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
        } catch (Throwable ignored) {
            try {
                // If any step above throws, the leader falls back to plain navigation toward the
                // waypoint.
                this.mob.m_21573_().m_26519_(wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
            } catch (Throwable ignored2) {
            }
        }
    }

    @Override
    public void m_8041_() {
        try {
            this.mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {
        }

        // Clearing dest and both stamps forces a fresh scan and an immediate repath on the next
        // start.
        this.dest = null;
        this.teamId = 0;
        this.lastScanTick = -1L;
        this.lastRepathTick = -1L;
    }

    /**
     * Clamps only X and Z into the border bounds shrunk by 6.75. For example, with bounds -100 to
     * 100, an X of 98 becomes 93.25 and an X of 50 is left unchanged.
     */
    private Vec3 clampToWorldBorder(Vec3 pos) {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) return pos;
        try {
            WorldBorder wb = level.m_6857_();
            if (wb == null) return pos;

            // Outside WorldBorderHelper's 6-block steering band, so the leader is not nudged off its destination.
            final double safeMargin = 6.75;

            double minX = wb.m_61955_() + safeMargin;
            double maxX = wb.m_61957_() - safeMargin;
            double minZ = wb.m_61956_() + safeMargin;
            double maxZ = wb.m_61958_() - safeMargin;

            double x = Math.max(minX, Math.min(maxX, pos.f_82479_));
            double z = Math.max(minZ, Math.min(maxZ, pos.f_82481_));

            return new Vec3(x, pos.f_82480_, z);
        } catch (Throwable ignored) {
            // Any failure returns the destination unclamped.
            return pos;
        }
    }
}
