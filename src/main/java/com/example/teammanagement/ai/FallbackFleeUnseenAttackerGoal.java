/*
 * Makes a pathfinding mob that was hurt by an attacker which does not see it pick a destination
 * and move there, trying in order a nearby teammate, cover away from the attacker, the team
 * leader, then a random spot relative to the attacker. m_8036_ stores the attacker and the
 * destination in fields that m_8056_ later reads, so m_8056_ relies on a prior successful m_8036_.
 * m_8056_ turns the mob toward the attacker, reports the threat to the team and issues the move
 * through NavLimiter. m_8037_ counts how long the mob stays beyond a configured distance from its
 * leader and turns it into a deserter after a grace period, and m_8041_ clears that counter and
 * the attacker.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FallbackFleeUnseenAttackerGoal extends Goal {
    protected final Mob mob;
    private final double speedModifier;
    /**
     * Destination chosen by m_8036_; every branch that returns true sets all three before
     * returning.
     */
    private double wantedX, wantedY, wantedZ;
    private LivingEntity attacker;
    /**
     * Consecutive m_8037_ calls spent beyond the deserter distance, reset by any call within
     * range, by a conversion, and by m_8041_.
     */
    private int tooFarTicks = 0;

    public FallbackFleeUnseenAttackerGoal(Mob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        // Only the movement flag is claimed, so this goal competes only with other goals that also
        // claim movement.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // The cast to PathfinderMob near the end of this method depends on this check.
        if (!(mob instanceof PathfinderMob)) return false;
        if (DownedManager.isDowned(mob)) return false;
        attacker = mob.m_21188_();
        if (attacker == null || !attacker.m_6084_()) return false;
        if (DownedManager.isDowned(attacker)) return false;
        // Fleeing only applies when the attacker does not see the mob.
        if (DetectionUtil.isSeenBy(mob, attacker)) return false; // if seen, don't flee
        if (!ReactionController.canReactToFlee(mob)) return false; // mutual exclusivity
        // Priority: seek teammate if feature enabled
        if (TeamConfig.COMMON.fleeSeekTeammatePriority.get()) {
            // A team id above zero marks team membership; otherwise the teammate search is
            // skipped.
            int myTeam = TeamManager.getTeamId(mob.m_20148_());
            if (myTeam > 0) {
                double searchRadius = TeamConfig.COMMON.fleeSeekTeammateRadius.get();
                LivingEntity teammate = findNearestTeammate(myTeam, searchRadius);
                if (teammate != null) {
                    wantedX = teammate.m_20185_();
                    wantedY = teammate.m_20186_();
                    wantedZ = teammate.m_20189_();
                    return true;
                }
            }
        }
        // Prefer seeking cover opposite attacker within configured radius
        double coverRadius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int maxSamples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
        Vec3 cover = CoverFinder.findCover(mob, mob.m_20182_(), attacker.m_20182_(), coverRadius, minH, maxSamples);
        if (cover != null) {
            wantedX = cover.f_82479_; wantedY = cover.f_82480_; wantedZ = cover.f_82481_;
            return true;
        }
        // Fallback: seek leader if exists
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        LivingEntity leader = TeamManager.getLeaderEntity(myTeam);
        if (leader != null && leader.m_6084_()) {
            wantedX = leader.m_20185_(); wantedY = leader.m_20186_(); wantedZ = leader.m_20189_();
            return true;
        }
        // Fallback: random position relative to the attacker
        Vec3 pos = DefaultRandomPos.m_148407_((PathfinderMob) mob, 16, 7, attacker.m_20182_());
        // With no random position found the goal does not start.
        if (pos == null) return false;
        wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_;
        return true;
    }

    /**
     * Find nearest living, not downed team member with matching team ID and in search radius.
     */
    private LivingEntity findNearestTeammate(int myTeamId, double radius) {
        // Outside a server level no search is done and null is returned.
        if (!(mob.m_9236_() instanceof ServerLevel server)) return null;
        AABB aabb = mob.m_20191_().m_82400_(radius);
        boolean useCache = false;
        // The cache is used only when both perf flags are true, and any failure reading the config
        // falls back to the direct query.
        try { useCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useCache = false; }
        // The cached list is not filtered by team, downed state or liveness, so the loop below
        // repeats those checks for both paths.
        List<LivingEntity> entities = useCache
                ? TickEntityQueryCache.getLiving(server,
                mob.m_20182_(), radius,
                16,
                512)
                : server.m_6443_(LivingEntity.class, aabb, e ->
                e != mob &&
                e.m_6084_() && !DownedManager.isDowned(e) &&
                TeamManager.getTeamId(e.m_20148_()) == myTeamId);
        if (entities.isEmpty()) return null;
        LivingEntity nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : entities) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            // Cached results come from a radius around the position, so they are trimmed to the
            // same box the direct query uses.
            if (useCache && !e.m_20191_().m_82381_(aabb)) continue;
            try { if (DownedManager.isDowned(e)) continue; } catch (Throwable ignored) {}
            // A failing team lookup drops the entity, while a failing downed lookup on the line
            // above keeps it.
            try { if (TeamManager.getTeamId(e.m_20148_()) != myTeamId) continue; } catch (Throwable ignored) { continue; }
            // Squared distance is enough for ranking: 9 beats 16 just as 3 beats 4.
            double d = mob.m_20280_(e);
            if (d < bestDist) { bestDist = d; nearest = e; }
        }
        return nearest;
    }

    @Override
    public void m_8056_() {
        if (attacker != null && attacker.m_6084_()) {
            try { mob.m_21563_().m_24960_(attacker, 30.0F, 30.0F); } catch (Throwable ignored) {}
            // Rotate to face attacker
            try {
                double dx = attacker.m_20185_() - mob.m_20185_();
                double dz = attacker.m_20189_() - mob.m_20189_();
                // Converts the direction to degrees and subtracts 90; an attacker straight along
                // +z gives dx=0, dz=1, atan2 of 90 degrees, and a yaw of 0.
                float yaw = (float)(Math.atan2(dz, dx) * (180.0/Math.PI)) - 90f;
                mob.m_146922_(yaw); mob.m_5618_(yaw); mob.m_5616_(yaw);
            } catch (Throwable ignored) {}
            // Report unseen attacker position to the team
            try {
                int myTeam = TeamManager.getTeamId(mob.m_20148_());
                if (myTeam > 0) {
                    long now = mob.m_9236_().m_46467_();
                    // The threat is stamped with the level's current game time.
                    TeamOrders.reportThreat(myTeam, attacker, now);
                }
            } catch (Throwable ignored) {}
        }
        // The move is issued even when the attacker is gone, using the coordinates m_8036_ stored.
        NavLimiter.maybeMoveTo(mob, wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public boolean m_8045_() {
        if (DownedManager.isDowned(mob)) return false; // downed cannot flee
        // Besides stopping when downed, the goal runs only while the navigation's m_26571_ returns
        // false.
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        attacker = null;
        tooFarTicks = 0;
    }

    @Override
    public void m_8037_() {
        // Deserter transformation logic: check deviation from leader
        if (!(mob.m_9236_() instanceof ServerLevel server)) return;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return; // only teammates can become deserters
        var leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) return; // no leader -> no baseline
        double threshold = TeamConfig.COMMON.deserterDistanceThreshold.get();
        int grace = TeamConfig.COMMON.deserterGraceTicks.get();
        // A non-positive threshold or grace turns the deserter check off.
        if (threshold <= 0 || grace <= 0) return;
        double distSq = mob.m_20280_(leader);
        // Compared squared: a threshold of 20 gives 400, so a mob 21 blocks away (441) counts as
        // too far.
        if (distSq > threshold * threshold) {
            tooFarTicks++;
        } else {
            tooFarTicks = 0;
        }
        // With a grace of 100, conversion happens on the 100th consecutive far call; one call
        // within range restarts the count.
        if (tooFarTicks >= grace) {
            // Transform to deserter
            TeamManager.changeRole(null, mob.m_20148_(), teamId, TeamRole.DESERTER);
            SoundAttractIntegrator.setDeserter(server, mob, true);
            // Resetting stops the conversion from repeating on the following call.
            tooFarTicks = 0; // reset so they don't repeatedly trigger
        }
    }
}
