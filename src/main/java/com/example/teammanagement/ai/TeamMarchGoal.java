package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Goal for non-leader team members to march in formation.
 * They follow the leader's facing direction, maintaining positional diversity.
 */
public class TeamMarchGoal extends Goal {
    private final Mob mob;
    private int teamId;
    private LivingEntity leader;
    private Vec3 lastLeaderPos; // Track leader's last known position for movement calculation
    private Vec3 marchDirection; // Direction mobs should march (based on leader's movement/facing)
    private int updateTicks = 0;
    private Vec3 targetPosition;
    private static final Vec3 DEFAULT_DIRECTION = new Vec3(0, 0, 1);

    // Anti-stuck (follow mode)
    private double lastDistToLeader = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    private long entityFollowUntilTick = 0;

    public TeamMarchGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (!TeamConfig.COMMON.marchEnabled.get()) return false;

        try {
            // A helper that throws is treated as no objection, so the goal can still run.
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {
        }

        // Do not march while this mob is downed.
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        // Check if this mob is on a team
        UUID id = mob.m_20148_();
        this.teamId = TeamManager.getTeamId(id);
        // Zero means unteamed, and negative ids belong to zombie teams. Neither kind marches.
        if (teamId <= 0) return false;

        // Check if this mob is a leader - leaders don't march
        if (TeamManager.getRole(id) == TeamRole.LEADER) return false;

        // Do not march while a lookout/hold order is active.
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {
        }

        // Check if team order is MARCH
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.MARCH)) {
            return false;
        }

        // Find the march commander - could be leader or an allied member
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
        if (marchCommanderUuid != null) {
            // There's an active march commander (could be allied player or teammate)
            leader = findEntityByUuid(marchCommanderUuid);
        } else {
            // Default: use team leader
            leader = TeamManager.getLeaderEntity(teamId);
        }

        if (leader == null || !leader.m_6084_()) return false;

        // Not in the same level
        if (!mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;

        return true;
    }


    @Override
    public boolean m_8045_() {
        if (!TeamConfig.COMMON.marchEnabled.get()) return false;

        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {
        }

        // Stop marching immediately if this mob is downed.
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        if (teamId <= 0) return false;

        // Check if team order is still MARCH
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        // If we have a live target in sight, don't keep marching.
        try {
            // A live target in sight always ends the march, whatever its distance.
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) {
                final boolean see = DetectionUtil.isSeenBy(mob, t);
                if (see) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }

        // If we were hit by an unseen attacker that is neither a teammate nor an ally, report it and stop marching.
        final LivingEntity lastAtk = mob.m_21188_();
        // Being hit by an attacker the mob cannot see reports the threat to the team and ends the
        // march. The march also ends when the reaction check refuses, but in that case nothing is
        // reported.
        if (lastAtk != null && lastAtk.m_6084_() && !DetectionUtil.isSeenBy(mob, lastAtk)) {
            final int atkTeam = TeamManager.getTeamId(lastAtk.m_20148_());
            // Alliances count as friendly only while orders are enabled, and an ally flagged as
            // secretly hostile is treated as an enemy. Team 0 never matches through the alliance
            // path.
            final boolean friendly = (atkTeam == teamId)
                    || (atkTeam != 0 && TeamConfig.COMMON.ordersEnabled.get()
                    && AllianceManager.isAllied(teamId, atkTeam)
                    && !AllianceManager.isSecretHostile(teamId, atkTeam));

            if (!friendly) {
                if (!ReactionController.canReactToEnemy(mob, lastAtk)) {
                    return false;
                }
                TeamOrders.reportThreat(teamId, lastAtk.m_20182_(), lastAtk.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAtk.m_20148_());
                ReactionController.resetEnemy(mob);
                return false;
            }
        }


        // Pause marching if a lookout/hold order is active.
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {
        }

        // Check if leader is still valid (either custom commander or default leader)
        if (leader == null || !leader.m_6084_()) {
            // Try to find the march commander again
            UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
            if (marchCommanderUuid != null) {
                leader = findEntityByUuid(marchCommanderUuid);
            } else {
                leader = TeamManager.getLeaderEntity(teamId);
            }
            if (leader == null || !leader.m_6084_()) return false;
        }

        // Still in same level
        if (!mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;

        // Verify the march commander is still valid
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
        if (marchCommanderUuid != null) {
            // There's an active march commander - verify leader matches
            if (!leader.m_20148_().equals(marchCommanderUuid)) {
                return false;
            }
            // If the leader is a player, verify they still have permission
            if (leader instanceof ServerPlayer serverPlayer) {
                // A player commander is rechecked every tick, so losing command rights stops the
                // march.
                if (!TeamOrders.canCommandTeam(serverPlayer, teamId)) {
                    return false;
                }
            }
        } else {
            // No custom commander - leader must be the actual team leader
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            // Without a commander, the followed entity must still be the leader of this same team.
            if (leaderTeamId != teamId || TeamManager.getRole(leader.m_20148_()) != TeamRole.LEADER) {
                return false;
            }
        }

        // Check if we should engage an enemy - if we have a target and are close enough, stop marching
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            if (target.m_6084_() && mob.m_20270_(target) <= TeamConfig.COMMON.marchEngageRadius.get()) {
                return false; // Let combat goals take over
            }
        }

        return true;
    }

    @Override
    public void m_8056_() {
        if (leader == null) return;

        // If this mob is currently targeting a stand/dummy or a zombie team, drop it immediately.
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = (cur instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // Zombie teams are stored as -(teamId + 1), so team 3 pairs with -4. A mob on a
                // positive team drops a target that belongs to its own zombie counterpart, and it
                // also drops armor stands and suppression dummies.
                boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {
        }
        
        // Initialize lastLeaderPos with current position
        this.lastLeaderPos = leader.m_20182_();
        
        // Initialize march direction from leader's look direction (safe)
        try {
            Vec3 lookAngle = leader.m_20154_();
            // A near-zero look vector falls back to +Z instead of normalising to a meaningless
            // direction.
            if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                this.marchDirection = lookAngle.m_82541_();
            } else {
                this.marchDirection = DEFAULT_DIRECTION;
            }
        } catch (Exception e) {
            this.marchDirection = DEFAULT_DIRECTION;
        }
        
        this.updateTicks = 0;
        this.targetPosition = null;
        this.lastDistToLeader = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.entityFollowUntilTick = 0L;
    }

    @Override
    public void m_8037_() {
        if (leader == null || !leader.m_6084_()) return;

        // FIRST: Check if we have a target and are close enough to engage - if so, let combat goals handle it
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            if (target.m_6084_() && mob.m_20270_(target) < TeamConfig.COMMON.marchEngageRadius.get()) {
                // Close to enemy - let combat goals handle this
                return;
            }
        }

        // An early return above leaves this counter frozen while the mob is near a target.
        updateTicks++;
        
        // Re-calculate march direction periodically based on leader's movement
        int updateInterval = TeamConfig.COMMON.marchUpdateInterval.get();
        // The counter resets to 0 on the tick the direction is recomputed, so the later "% 10" and
        // "% 20" checks also fire on that tick. With an interval of 20, band updates run at counts
        // 10 and 0, and the enemy scan only at 0. With an interval of 1 or less, both run every
        // tick.
        if (updateTicks >= updateInterval) {
            updateTicks = 0;
            
            Vec3 currentLeaderPos = leader.m_20182_();
            
            // Calculate the leader's movement direction (where they're actually heading)
            Vec3 leaderMovement = currentLeaderPos.m_82546_(lastLeaderPos);
            
            // A squared length above 0.01 means the leader moved more than 0.1 blocks since the
            // last recompute. Smaller drift falls back to the look direction.
            if (leaderMovement.m_82556_() > 0.01) {
                // Leader is moving - use their movement direction
                marchDirection = leaderMovement.m_82541_();
            } else {
                // Leader is stationary - use their look direction
                try {
                    Vec3 lookAngle = leader.m_20154_();
                    if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                        marchDirection = lookAngle.m_82541_();
                    }
                    // Otherwise keep previous direction
                } catch (Exception e) {
                    // Keep previous direction on error
                }
            }
            
            lastLeaderPos = currentLeaderPos;
        }

        // Ensure we have a valid march direction (safety check)
        if (marchDirection == null) {
            marchDirection = DEFAULT_DIRECTION;
        }

        // Look in march direction when idle (safe)
        try {
            if (mob.m_5448_() == null) {
                // The mob looks at a point 12 blocks ahead along the march direction, and only
                // when it has no target.
                Vec3 lookPos = mob.m_20182_().m_82549_(marchDirection.m_82490_(12));
                mob.m_21563_().m_24950_(lookPos.f_82479_, lookPos.f_82480_, lookPos.f_82481_, 25f, 25f);
            }
        } catch (Throwable ignored) {}

        // Calculate where this mob should position itself in the march
        double followRadius = TeamConfig.COMMON.marchFollowRadius.get();
        double distToLeader = mob.m_20270_(leader);
        long now = mob.m_9236_().m_46467_();

        final double catchupSpeed = TeamConfig.COMMON.marchCatchupSpeed.get();
        final double forwardSpeed = TeamConfig.COMMON.marchForwardSpeed.get();
        final double bandSpeed = TeamConfig.COMMON.marchBandSpeed.get();
        final double followLeaderSpeed = TeamConfig.COMMON.marchFollowLeaderSpeed.get();

        // Track progress toward the leader; if we stop improving for a while, enter a brief follow-entity mode to prevent pathfinding loops.
        if (distToLeader > lastDistToLeader + 0.25) {
            // We got farther (often because leader moved) — this isn't "stuck".
            noProgressTicks = 0;
            lastDistToLeader = distToLeader;
        } else if (distToLeader >= lastDistToLeader - 0.10 && distToLeader >= followRadius * 0.5) {
            // No meaningful improvement while still outside the formation slot band.
            noProgressTicks++;
        } else {
            noProgressTicks = 0;
            lastDistToLeader = distToLeader;
        }

        // If we're currently in follow-entity mode, just let the pathfinder follow the leader directly.
        if (now < entityFollowUntilTick) {
            mob.m_21573_().m_5624_(leader, followLeaderSpeed);
            return;
        }

        // Formation slot: a per-mob side offset perpendicular to the march direction.
        Vec3 dir = (marchDirection != null) ? marchDirection : DEFAULT_DIRECTION;
        // This is a horizontal perpendicular, (-z, 0, x). For dir (0, 0, 1) it gives (-1, 0, 0).
        // Its length equals the horizontal length of dir, so the side offset shrinks when the
        // march direction has a vertical part.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // 90° to direction
        // The low bit of the UUID hash picks the side, so a squad splits roughly evenly left and
        // right. Because the value depends only on the UUID, each mob keeps the same side across
        // ticks and restarts.
        double sideSign = ((mob.m_20148_().hashCode() & 1) == 0) ? -1.0 : 1.0;
        // The remaining hash bits pick one of four spacings: 1.5, 2.2, 2.9 or 3.6 blocks. For hash
        // 13: 13 >> 1 = 6, 6 % 4 = 2, giving 1.5 + 2 * 0.7 = 2.9. After the shift the value can
        // never be Integer.MIN_VALUE, so Math.abs stays non-negative.
        double sideMag = 1.5 + (Math.abs(mob.m_20148_().hashCode() >> 1) % 4) * 0.7;
        Vec3 slotOffset = side.m_82490_(sideSign * sideMag);

        Vec3 rel = mob.m_20182_().m_82546_(leader.m_20182_());
        double along = 0.0;
        try {
            // This is the mob's offset from the leader projected onto the march direction. A
            // positive value means the mob is ahead of the leader.
            along = rel.m_82526_(dir);
        } catch (Throwable ignored) {
            along = 0.0;
        }

        // If we're far behind the leader, catch up by moving faster and move to the leader's rear.
        if (distToLeader > followRadius) {
            // When the world-border nudge acts, it replaces the formation move for this tick.
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, catchupSpeed)) {
                targetPosition = leader.m_20182_()
                        .m_82549_(dir.m_82490_(-2.0))
                        .m_82549_(slotOffset);
                NavLimiter.maybeMoveTo(mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, catchupSpeed);
            }
        } else if (distToLeader < followRadius * 0.5) {
            // When close, hold a slot just behind the leader and out to the side.
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, forwardSpeed)) {
                // A mob more than half a block ahead is sent farther back, 2.5 blocks behind
                // instead of 1.5, so it falls behind the leader.
                if (along > 0.5) {
                    targetPosition = leader.m_20182_()
                            .m_82549_(dir.m_82490_(-2.5))
                            .m_82549_(slotOffset);
                } else {
                    targetPosition = leader.m_20182_()
                            .m_82549_(dir.m_82490_(-1.5))
                            .m_82549_(slotOffset);
                }
                NavLimiter.maybeMoveTo(mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, forwardSpeed);
            }
        } else {
            // Stable band follow: only update the target occasionally, and always bias to the leader's rear.
            if (updateTicks % 10 == 0) {
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, bandSpeed)) {
                    // Random jitter of up to ±2 blocks per axis, applied only on band-update
                    // ticks, keeps the formation from converging on one point.
                    double offsetX = (mob.m_217043_().m_188500_() - 0.5) * 4;
                    double offsetZ = (mob.m_217043_().m_188500_() - 0.5) * 4;
                    Vec3 offset = new Vec3(offsetX, 0, offsetZ);
                    targetPosition = leader.m_20182_()
                            .m_82549_(dir.m_82490_(-1.5))
                            .m_82549_(slotOffset)
                            .m_82549_(offset);
                    NavLimiter.maybeMoveTo(mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, bandSpeed);
                }
            }
        }

            // If we're clearly not making progress, enter follow-entity mode for ~3 seconds.
            if (noProgressTicks > 45) {
                entityFollowUntilTick = now + 60;
                mob.m_21573_().m_5624_(leader, followLeaderSpeed);
                noProgressTicks = 0;
                lastDistToLeader = distToLeader;
            }


        // Check for enemies around the mob
        if (mob.m_5448_() == null && updateTicks % 20 == 0) {
            if (mob.m_9236_() instanceof ServerLevel serverLevel) {
                double engageRadius = TeamConfig.COMMON.marchEngageRadius.get();
                boolean useTickCache = false;
                try {
                    useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
                } catch (Throwable ignored) {
                    useTickCache = false;
                }

                // The box extends past engageRadius at its corners, so the sqrt check below trims
                // candidates to a true radius.
                AABB box = mob.m_20191_().m_82400_(engageRadius);

                List<LivingEntity> nearbyEntities;
                if (useTickCache) {
                    // Cached results are not filtered for validity or line of sight. The loop
                    // below repeats the box, target and sight checks for that path.
                    nearbyEntities = TickEntityQueryCache.getLiving(
                            serverLevel,
                            mob.m_20182_(),
                            engageRadius,
                            16,
                            512
                    );
                } else {
                    nearbyEntities = serverLevel.m_6443_(LivingEntity.class, box, candidate -> {
                        if (candidate == mob || !candidate.m_6084_()) return false;
                        if (!isValidTarget(candidate)) return false;

                        // Check line of sight for entities within the march box
                        return DetectionUtil.isSeenBy(mob, candidate);
                    });
                }

                if (!nearbyEntities.isEmpty()) {
                    // Find closest enemy
                    LivingEntity closest = null;
                    double closestDist = Double.MAX_VALUE;
                    for (LivingEntity entity : nearbyEntities) {
                        if (entity == null || !entity.m_6084_() || entity == mob) continue;
                        // When using the tick cache, recheck the box.
                        if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
                        if (!isValidTarget(entity)) continue;
                        // When using the tick cache, check line of sight here.
                        if (useTickCache && !DetectionUtil.isSeenBy(mob, entity)) continue;

                        double dist = mob.m_20280_(entity);
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = entity;
                        }
                    }

                    if (closest != null) {
                        // closestDist holds a squared distance, so it is rooted before comparing
                        // with engageRadius.
                        double finalDist = Math.sqrt(closestDist);
                        if (finalDist <= engageRadius) {
                            // Enemy within range - switch to combat
                            mob.m_6710_(closest);
                            mob.m_21561_(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void m_8041_() {
        // Clearing the leader forces the next start check to resolve the commander again.
        marchDirection = null;
        targetPosition = null;
        lastLeaderPos = null;
        leader = null;
        mob.m_21573_().m_26573_();

        // Reset progress detection so the next march starts from a fresh baseline
        // instead of instantly degrading to follow-entity mode.
        lastDistToLeader = Double.MAX_VALUE;
        noProgressTicks = 0;
        entityFollowUntilTick = 0L;
    }

    /**
     * Find any living entity by UUID across all server levels.
     * This is used to find the march commander which can be any entity type (player, villager, etc.)
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        // The search only runs on the server. It returns the first living match from any level,
        // and the caller rejects leaders in a different level.
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return null;
        
        try {
            MinecraftServer server = serverLevel.m_7654_();
            if (server == null) return null;
            
            // Search all levels for the entity
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    return living;
                }
            }
        } catch (Exception e) {
            // Ignore errors, just return null
        }
        
        return null;
    }

    /**
     * Check if an entity is a valid target for engagement.
     * Allies are NOT valid targets.
     */
    private boolean isValidTarget(LivingEntity entity) {
        if (entity == mob) return false;
        if (entity == leader) return false;

        // Never target teammates or allies
        int mobTeamId = teamId;

        if (entity instanceof Player player) {
            // Skip spectators and creative mode
            if (player.m_5833_() || player.m_7500_()) return false;
            
            int targetTeam = TeamManager.getTeamId(player.m_20148_());
            if (targetTeam == mobTeamId) return false;
            
            // Check alliance
            if (targetTeam != 0 && mobTeamId != 0) {
                boolean allied = AllianceManager.isAllied(mobTeamId, targetTeam) && !AllianceManager.isSecretHostile(mobTeamId, targetTeam);
                if (allied) return false;
            }

            // Unteamed side: with passive targeting prevented, only retaliate against the last attacker
            if (targetTeam == 0 || mobTeamId == 0) {
                boolean preventPassive = false;
                try {
                    preventPassive = TeamConfig.COMMON.preventPassiveTargeting.get();
                } catch (Throwable ignored) {}
                
                // With passive targeting prevented, an unteamed side is only a target when it was
                // the mob's last attacker.
                if (preventPassive) {
                    return mob.m_21188_() == player;
                }
            }
            return true;
        }

        int entityTeamId = TeamManager.getTeamId(entity.m_20148_());

        // Check if entity is on same team or allied team
        if (entityTeamId == mobTeamId) return false;
        if (mobTeamId != 0 && entityTeamId != 0 && AllianceManager.isAllied(mobTeamId, entityTeamId) && !AllianceManager.isSecretHostile(mobTeamId, entityTeamId)) return false;

        // Apart from players, only Monster or Enemy entities are engaged.
        if (entity instanceof Monster) return true;
        if (entity instanceof Enemy) {
            // Enemies are always valid targets
            try {
                if (mob.m_21188_() == entity) return true;
                if (entity instanceof Mob mobEntity && mobEntity.m_5448_() != null) return true;
                return true;
            } catch (Exception e) {
                return true;
            }
        }

        return false;
    }
}
