package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public class TeamRetreatGoal extends Goal {
    private final Mob mob;
    private LivingEntity leader;
    private int approachStartTick = 0;
    private double lastTargetDist = Double.MAX_VALUE;
    private int stuckTicks = 0;
    private static final int TIMEOUT_TICKS = 200; // 10 seconds
    private static final int STUCK_THRESHOLD = 60; // 3 seconds
    private boolean reachedDestination = false;
    private boolean failed = false;

    private static final double MIN_SPACING = 6.0; // minimum distance from leader
    private static final double MAX_SPACING = 8.0; // maximum distance from leader

    // Offset position around leader: units maintain spacing with slight variations
    private Vec3 retreatPosition = null;

    public TeamRetreatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        try {         if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        // Team leaders do not use TeamRetreatGoal
        var myRole = TeamManager.getRole(mob.m_20148_());
        if (myRole == TeamRole.LEADER) {
            return false;
        }

        // Only operate when order is RETREAT
        var order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.RETREAT) return false;

        // Only move toward the retreat target if this mob may react to the Retreat directive
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.RETREAT)) return false;

        // Visibility gate: if we have an attacker and it's not visible, keep defending (do not retreat)
        LivingEntity lastAttacker = mob.m_21188_();
        // An attacker that is alive but unseen keeps the mob defending instead of retreating.
        if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(mob, lastAttacker)) {
            return false;
        }

        // Determine retreat target: use stored target UUID, or default to team leader
        var retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        if (retreatTargetUuid != null) {
            // Find the entity by UUID (can be a leader or specific player)
            leader = findEntityByUuid(retreatTargetUuid);
        } else {
            // Fallback to team leader
            leader = TeamManager.getLeaderEntity(teamId);
        }

        return leader != null && leader.m_6084_();
    }

    @Override
    public void m_8056_() {
        // The timeout is measured from this tick.
        this.approachStartTick = mob.f_19797_;
        this.lastTargetDist = Double.MAX_VALUE;
        this.stuckTicks = 0;
        this.reachedDestination = false;
        this.failed = false;
        this.retreatPosition = null;
        try {
            var cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = cur instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // A team id of -(mt+1), which this code calls the zombie team, is tied to this
                // mob's team: for team 3 it is -4. Targets on it, and stands or suppression
                // dummies, are dropped so retreat movement is not fought by an attack target.
                boolean isZombieTeam = (mt > 0 && et == -(mt+1));
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        if (leader != null) {
            // Ensure clean path start
            mob.m_21573_().m_26573_();
            // Calculate spaced retreat position around leader
            retreatPosition = calculateSpacedRetreatPosition();
            if (retreatPosition != null) {
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
                    boolean issued = NavLimiter.maybeMoveTo(mob, retreatPosition.f_82479_, retreatPosition.f_82480_, retreatPosition.f_82481_, speed);
                    // When the limiter does not issue a move, a direct path request keeps the
                    // first tick from idling.
                    if (!issued) {
                        try { mob.m_21573_().m_26519_(retreatPosition.f_82479_, retreatPosition.f_82480_, retreatPosition.f_82481_, speed); } catch (Throwable ignored) {}
                    }
                }
            } else {
                // Fallback: simple pathfind to leader with speed
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
                    mob.m_21573_().m_5624_(leader, speed);
                }
            }
        }
    }

    @Override
    public boolean m_8045_() {
        // Stop if downed
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                return false;
            }
        } catch (Throwable ignored) {}
        // These flags are cleared only on start and on reset, so an arrived or failed run ends
        // even if the order is still RETREAT.
        if (reachedDestination || failed) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        var order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.RETREAT) return false;

        // Check if leader/target is still valid and correct
        if (leader == null || !leader.m_6084_()) return false;

        var retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        if (retreatTargetUuid != null) {
            // If retreating to a specific target, verify it hasn't changed
            if (!leader.m_20148_().equals(retreatTargetUuid)) return false;

            // If the target is a player, verify leader still has permission
            if (leader instanceof ServerPlayer player) {
                // A player target that can no longer command this team ends the retreat.
                return TeamOrders.canCommandTeam(player, teamId);
            }
        } else {
            // Default leader check - verify they're still on the team
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId) return false;
        }

        return true;
    }

    @Override
    public void m_8037_() {
        if (leader == null) {
            failed = true;
            return;
        }
        // Perimeter check: if within the configured perimeter of leader, stop
        double perimeter = TeamConfig.COMMON.retreatMinimumPerimeter.get();
        double distToLeader = mob.m_20270_(leader);

        // Recalculate spaced position periodically (every second)
        if (retreatPosition == null || mob.f_19797_ % 20 == 0) {
            retreatPosition = calculateSpacedRetreatPosition();
        }

        // Timeout check
        int elapsedTicks = mob.f_19797_ - approachStartTick;
        // Give up 200 ticks after start even while still making progress, and mark the run failed
        // so it is not continued.
        if (elapsedTicks > TIMEOUT_TICKS) {
            notifyLeaderUnreachable();
            mob.m_21573_().m_26573_();
            failed = true;
            return;
        }

        // Check if we're in a good spaced position (between MIN and MAX spacing)
        // and near the retreat position
        double distToRetreatPos = retreatPosition != null ? mob.m_20182_().m_82554_(retreatPosition) : Double.MAX_VALUE;

        // Arrival needs both the 6 to 8 block band and being within 3 blocks of the slot. The
        // ground search can move the slot up to 7 blocks above or below the leader's height.
        if ((distToLeader >= MIN_SPACING && distToLeader <= MAX_SPACING) && distToRetreatPos < 3.0) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // Perimeter check as fallback
        if (distToLeader < perimeter) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // Stuck detection
        double distToTarget = distToLeader;
        // A change in distance to the leader under 0.1 per tick counts as stuck, and 60 such ticks
        // in a row fail the run. A leader moving in step with the mob also looks stuck.
        if (Math.abs(distToTarget - lastTargetDist) < 0.1) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD) {
                notifyLeaderUnreachable();
                mob.m_21573_().m_26573_();
                failed = true;
                return;
            }
        } else {
            stuckTicks = 0;
        }
        lastTargetDist = distToTarget;

        mob.m_21563_().m_148051_(leader);

        // Update navigation to spaced position
        if (retreatPosition != null) {
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
                boolean issued = NavLimiter.maybeMoveTo(mob, retreatPosition.f_82479_, retreatPosition.f_82480_, retreatPosition.f_82481_, speed);
                if (!issued) {
                    try { mob.m_21573_().m_26519_(retreatPosition.f_82479_, retreatPosition.f_82480_, retreatPosition.f_82481_, speed); } catch (Throwable ignored) {}
                }
            }
        } else {
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
                mob.m_21573_().m_5624_(leader, speed);
            }
        }
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        // Clearing the target forces the next start check to resolve it again from the order or
        // the team.
        leader = null;
        approachStartTick = 0;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        retreatPosition = null;
    }

    private void notifyLeaderUnreachable() {
    }

    /**
     * Find a living entity by UUID across all server levels.
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            try {
                var server = serverLevel.m_7654_();
                if (server == null) return null;

                // Search all levels
                for (ServerLevel level : server.m_129785_()) {
                    // Levels are searched in order and the first living match wins. Non-living
                    // entities with this UUID are skipped.
                    var entity = level.m_8791_(uuid);
                    if (entity instanceof LivingEntity livingEntity) {
                        return livingEntity;
                    }
                }
            } catch (Exception e) {
                // Silently fail on lookup errors
            }
        }
        return null;
    }

    /**
     * Calculate a spaced retreat position around the leader.
     * Units keep spacing from the leader with slight randomization.
     */
    private Vec3 calculateSpacedRetreatPosition() {
        if (leader == null) return null;

        Vec3 leaderPos = leader.m_20182_();
        Vec3 mobPos = mob.m_20182_();

        // Calculate direction from leader to mob
        double dx = mobPos.f_82479_ - leaderPos.f_82479_;
        double dz = mobPos.f_82481_ - leaderPos.f_82481_;
        // The angle points from the leader toward the mob, so the slot lies on the side the mob
        // already occupies. If the mob sits exactly at the leader's x and z, atan2(0, 0) is 0 and
        // the slot lies along +x.
        double angle = Math.atan2(dz, dx);

        // Add randomization based on mob UUID for consistent but varied positions
        long seed = mob.m_20148_().getMostSignificantBits();
        Random random = new Random(seed);
        // (0..1 - 0.5) * PI/4 spans -PI/8 to +PI/8.
        double angleOffset = (random.nextDouble() - 0.5) * Math.PI / 4.0; // ±22.5 degrees
        angle += angleOffset;

        // Random distance between MIN_SPACING and MAX_SPACING
        double distance = MIN_SPACING + random.nextDouble() * (MAX_SPACING - MIN_SPACING);

        // Calculate target position
        double targetX = leaderPos.f_82479_ + Math.cos(angle) * distance;
        double targetZ = leaderPos.f_82481_ + Math.sin(angle) * distance;

        // Try to find ground at target position
        BlockPos targetBlockPos = BlockPos.m_274561_(targetX, leaderPos.f_82480_, targetZ);
        BlockPos groundPos = findGround(targetBlockPos);

        if (groundPos != null) {
            return Vec3.m_82539_(groundPos.m_7494_());
        }

        // Fallback to calculated position
        return new Vec3(targetX, leaderPos.f_82480_, targetZ);
    }

    /**
     * Find suitable ground at or near the target position.
     */
    private BlockPos findGround(BlockPos start) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = mob.m_9236_().m_141937_();

        // Search downward first
        for (int dy = 0; dy < 8; dy++) {
            int y = start.m_123342_() - dy;
            if (y <= yMin) break;

            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        // Search upward
        for (int dy = 1; dy < 8; dy++) {
            int y = start.m_123342_() + dy;
            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        return null;
    }
}
