package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Regroup goal: if a soldier is separated from its team (nearest same-team ally beyond the isolation distance)
 * and not engaged, path back toward team leader (or nearest teammate) until an ally is close enough again.
 */
public class TeamRegroupGoal extends Goal {
    private final Mob mob;
    private final double moveSpeed;
    private int tickCooldown = 0;
    private static final int REPLAN_COOLDOWN_TICKS = 10;
    private long lastCombatTick = 0L;
    private int lastHurtTimestamp = Integer.MIN_VALUE;

    public TeamRegroupGoal(Mob mob, double moveSpeed) {
        this.mob = mob;
        this.moveSpeed = moveSpeed;
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // Return false at once when m_5776_() is true. Every later check also runs only on a
        // ServerLevel.
        if (mob.m_9236_().m_5776_()) return false;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        // Any failure while reading the tags is ignored, and the check goes on as if the lock tag
        // were absent.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Only positive team ids take part in regrouping.
        if (teamId <= 0) return false;

        // Deserters should ignore automatic regroup
        var role = TeamManager.getRole(mob.m_20148_());
        if (role == TeamRole.DESERTER) return false;

        // Respect orders: if team is in Ambush, never regroup
        // If team is in Retreat, never regroup
        var curOrder = TeamOrders.getOrder(teamId);
        if (curOrder == TeamOrders.Order.AMBUSH) return false;
        if (curOrder == TeamOrders.Order.RETREAT) return false;

        // If this soldier is currently an Edge lookout for this team, do not regroup automatically
        if (role == TeamRole.EDGE && LookoutManager.isAssignedTo(teamId, mob.m_20148_())) {
            return false;
        }

        // Engagement gate: do not regroup while in active combat or recently engaged
        if (isInCombat()) return false;

        // Find nearest teammate (same teamId) alive and within range
        LivingEntity nearest = findNearestTeammateOrPlayer(teamId);
        if (nearest == null) {
            // No one found nearby; do nothing
            return false;
        }
        double isolation = TeamConfig.COMMON.regroupIsolationDistance.get();
        // Start only if distance to nearest is greater than isolation distance
        return mob.m_20270_(nearest) > isolation;
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        // Deserters should ignore automatic regroup
        var role = TeamManager.getRole(mob.m_20148_());
        if (role == TeamRole.DESERTER) return false;

        // If the order shifted to Retreat or Ambush mid-flight, stop regrouping
        var curOrder = TeamOrders.getOrder(teamId);
        if (curOrder == TeamOrders.Order.RETREAT) return false;
        if (curOrder == TeamOrders.Order.AMBUSH) return false;

        // If this soldier was assigned as Edge lookout, stop regrouping
        if (role == TeamRole.EDGE && LookoutManager.isAssignedTo(teamId, mob.m_20148_())) {
            return false;
        }

        // If combat started mid-approach, stop regrouping immediately
        if (isInCombat()) return false;

        LivingEntity anchor = findNearestTeammateOrPlayer(teamId);
        if (anchor == null) return false;
        double isolation = TeamConfig.COMMON.regroupIsolationDistance.get();
        // Re-validate slightly tighter threshold to reduce thrash
        double releaseDistance = Math.max(0.0, isolation - 2.0);
        // This gives hysteresis. With an isolation distance of 10 the goal starts beyond 10 and
        // keeps running until the mob is within 8. Any isolation distance below 2 clamps release
        // to 0, so only the other gates or losing every teammate from scan range can end it.
        return mob.m_20270_(anchor) > releaseDistance;
    }

    @Override
    public void m_8037_() {
        // Replan at most once every 10 calls. The cooldown starts at 0, so the first call drops to
        // -1 and plans at once.
        if (--tickCooldown > 0) return;
        tickCooldown = REPLAN_COOLDOWN_TICKS;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        // Start and continue measure against the nearest teammate, but movement prefers the
        // leader. The mob may head for a distant leader while the nearest ally decides when the
        // goal ends.
        LivingEntity anchor = pickAnchor(teamId);
        if (anchor == null) return;

        // Waypoint nudge then set navigation target
        Vec3 anchorPos = anchor.m_20182_();
        Vec3 wp = NodeRouter.getWaypoint(mob, anchorPos);
        // When the world-border helper reports it moved the mob, the normal path request is
        // skipped for this replan.
        if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
        }

        // If we have arrived (no nav and close enough) and have no live target, clear route to avoid thrash
        if (mob.m_21573_().m_26571_() && mob.m_20280_(anchor) <= (4.0)) {
            try {
                LivingEntity tgt = mob.m_5448_();
                if (tgt == null || !tgt.m_6084_()) {
                    mob.m_21573_().m_26573_();
                }
            } catch (Throwable ignored) {}
        }
    }

    private boolean isInCombat() {
        try {
            if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return false;
            long now = serverLevel.m_46467_();
            long cooldown = TeamConfig.COMMON.regroupCombatCooldownTicks.get();
            // Initialize lastCombatTick so the first call doesn't immediately block regroup
            if (lastCombatTick == 0L) {
                // Backdate so the first gap is cooldown + 1, which is above cooldown. With
                // cooldown 100 at time 5000 this gives 4899, a gap of 101. A world time of 0 also
                // reads as unset.
                lastCombatTick = now - cooldown - 1;
            }
            boolean combatEvent = false;
            // Visible hostile target in view
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_() && DetectionUtil.isSeenBy(mob, target)) {
                combatEvent = true;
            }
            // Recently hurt by an entity (hurtTimestamp updates on new hurt events)
            LivingEntity attacker = mob.m_21188_();
            int hurtTs = mob.m_21213_();
            // The hurt timestamp counts only when it changes, so one hit marks combat once rather
            // than every tick the attacker stays set. The cooldown then holds the gate closed.
            if (attacker != null && attacker.m_6084_() && hurtTs != lastHurtTimestamp) {
                lastHurtTimestamp = hurtTs;
                combatEvent = true;
            }
            if (combatEvent) {
                lastCombatTick = now;
            }
            // This is inclusive: combat stays active for exactly cooldown ticks after the last
            // event, then clears.
            return (now - lastCombatTick) <= cooldown;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private LivingEntity pickAnchor(int teamId) {
        // Prefer commander
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // A leader that is this mob is skipped, so a leader never anchors on itself.
        if (leader != null && leader.m_6084_() && leader != mob) return leader;
        // Otherwise, nearest teammate
        return findNearestTeammateOrPlayer(teamId);
    }

    private LivingEntity findNearestTeammateOrPlayer(int teamId) {
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return null;
        double best = Double.MAX_VALUE;
        LivingEntity bestEnt = null;
        double range = getScanRange();
        double rangeSq = range * range;
        AABB box = mob.m_20191_().m_82400_(range);
        // Prefer per-tick cache to avoid duplicate broad scans
        boolean useTickCache = false;
        // Both perf flags must be on. A failed config read falls back to the direct level query.
        try {         useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) {}
        List<? extends LivingEntity> living;
        if (useTickCache) {
            living = TickEntityQueryCache
                        .getLiving(serverLevel, mob.m_20182_(), range, 16, 512);
        } else {
            living = serverLevel.m_6443_(Mob.class, box, e -> e != null && e.m_6084_() && e != mob);
        }
        for (LivingEntity le : living) {
            if (!(le instanceof Mob m)) continue;
            if (m == mob || !m.m_6084_()) continue;
            // When reading from cache, still check AABB to limit to iterated range precisely
            if (useTickCache && !m.m_20191_().m_82381_(box)) continue;
            if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
            double d2 = mob.m_20280_(m);
            // The box is a cube whose corners reach past range. This check trims candidates to a
            // sphere of radius range.
            if (d2 > rangeSq) continue;
            if (d2 < best) {
                best = d2;
                bestEnt = m;
            }
        }
        // Also consider team members that are players
        for (Player p : serverLevel.m_6907_()) {
            if (!p.m_6084_()) continue;
            if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
            double d2 = mob.m_20280_(p);
            if (d2 > rangeSq) continue;
            if (d2 < best) {
                best = d2;
                bestEnt = p;
            }
        }
        return bestEnt;
    }

    private static double getScanRange() {
        // If the config cannot be read, scan 48 blocks.
        try {         return TeamConfig.COMMON.regroupScanRange.get(); } catch (Throwable ignored) { return 48D; }
    }
}
