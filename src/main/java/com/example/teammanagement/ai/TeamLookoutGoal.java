/*
 * Sends a team mob with the EDGE role to a lookout position ordered for its team, scans around it,
 * then brings it back to the team leader to report what it saw. m_8036_ admits the mob only after
 * LookoutManager.attemptClaim succeeds. m_8037_ first moves it to the target, with stuck and
 * line-of-sight recovery, and then orbits the spot while looking for enemies. A seen enemy or an
 * attacker sets the emergency fields and switches to the return leg. That leg ends in
 * finalizeReport, which sends the threat reports and messages, or in updateProgressWatchdog giving
 * up, and both clear the order. The returning phase is mirrored in the persistent boolean
 * "tm_lookout_returning", and m_8041_ resets all state and the deserter mark set at start.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds its phase in three flags: approaching when neither scanning nor returning is set, scanning
 * after arrival with line of sight, and returning on the way back to the leader. The instance is
 * reused across runs, so m_8056_ and m_8041_ must reset the per-run fields.
 */
public class TeamLookoutGoal extends Goal {

    private final Mob mob;
    /**
     * Team of the mob, read in m_8036_; after a successful m_8036_ it is always above zero.
     */
    private int teamId;
    /**
     * Snapshot of the team's lookout order; finalizeReport reads its commander fields before
     * m_8041_ nulls it.
     */
    private LookoutManager.LookoutOrder order;
    /**
     * Copied from the order's pos at start and replaced in m_8037_ when the order's position moves
     * more than 5 blocks.
     */
    private Vec3 targetPos;
    private LivingEntity leader;
    private long arrivedTick;
    private boolean scanning;
    /**
     * While true, m_8045_ keeps the goal running; every terminal path sets it false and calls
     * m_8041_.
     */
    private boolean active;
    private boolean returning;
    /**
     * Scanning orbit angle in radians; it only grows, so completed passes are counted against
     * multiples of 2π instead of wrapping.
     */
    private double orbitAngle;
    private int lastOrbitTick;
    /**
     * Orbit waypoints sit ORBIT_RADIUS from the target and advance by π/8 every ORBIT_STEP_TICKS,
     * so one full turn takes sixteen steps, roughly 96 ticks.
     */
    private static final double ORBIT_RADIUS = 2.75;
    private static final int ORBIT_STEP_TICKS = 6;
    private static final double LOOK_UP_OFFSET = 0.6;
    private static final double LOOK_DOWN_OFFSET = 0.6;
    /**
     * Two full orbits must finish before the mob returns with a "No enemy found" result.
     */
    private static final int MIN_SCAN_PASSES = 2;
    private int passCount = 0;
    /**
     * Flips after each completed pass so the look bias alternates between LOOK_UP_OFFSET above and
     * LOOK_DOWN_OFFSET below the target height.
     */
    private boolean favorUp = true;
    /**
     * Set together with emergencyPos and emergencyName when an enemy is seen or an attacker is
     * found; finalizeReport only reports a threat when both emergency and emergencyPos are set.
     */
    private boolean emergency = false;
    private Vec3 emergencyPos = null;
    private String emergencyName = null;
    /**
     * Time the return leg began; updateProgressWatchdog ends the return once more than 200 has
     * elapsed since this value.
     */
    private long returningSinceTick = 0;
    /**
     * Best distance to the leader seen so far on the return leg; it is lowered only on real
     * progress, so small jitter does not reset noProgressTicks.
     */
    private double lastLeaderDist = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    private long approachStartTick = 0;
    /**
     * Best approach distance so far, which stuckTicks measures against; it resets to MAX_VALUE
     * whenever the approach restarts.
     */
    private double lastTargetDist = Double.MAX_VALUE;
    private int stuckTicks = 0;
    /**
     * losBlockedTicks counts blocked line-of-sight checks inside the capture area and triggers
     * vantage search at 6; losBlockedTotal widens the vantage radius from 2.5 to 4.0 at 24; both
     * reset when sight is clear.
     */
    private int losBlockedTicks = 0;
    private int losBlockedTotal = 0;

    public TeamLookoutGoal(Mob mob) {
        this.mob = mob;
        // Claims MOVE, LOOK and TARGET, so goals needing any of these flags cannot run alongside
        // it.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
    }

    /**
     * Admission checks, cheapest first: the global orders switch, then the directive, downed and
     * revive-lock guards. Each guard is wrapped so an exception in it does not block the goal.
     * Then come the role, team, order and leader checks, and finally the claim.
     */
    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        // Do not run while downed, being revived, or when directive goals are disabled
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) return false; } catch (Throwable ignored) {}
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        UUID id = mob.m_20148_();
        // Only mobs whose role is EDGE take lookout orders.
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        this.teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        this.order = LookoutManager.get(teamId);
        if (order == null) return false;
        this.leader = TeamManager.getLeaderEntity(teamId);
        // A missing leader, or one failing m_6084_, stops the goal before the claim, so a claim is
        // never taken with no one to report to.
        if (leader == null || !leader.m_6084_()) return false;
        // Placed last so the claim is only attempted once every other condition holds.
        if (!LookoutManager.attemptClaim(teamId, id)) return false;
        this.targetPos = order.pos;
        // Restores the returning phase from persistent data, so a mob that was already heading
        // back resumes the return leg instead of scouting again.
        this.returning = mob.getPersistentData().m_128471_("tm_lookout_returning");
        return targetPos != null;
    }

    @Override
    public void m_8056_() {
        this.scanning = false;
        this.active = true;
        // Resets the in-memory flag only when the persisted flag is absent, which keeps a restored
        // return leg intact.
        if (!mob.getPersistentData().m_128471_("tm_lookout_returning")) {
            this.returning = false;
        }
        this.returningSinceTick = 0;
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.approachStartTick = mob.m_9236_().m_46467_();
        this.lastTargetDist = Double.MAX_VALUE;
        this.stuckTicks = 0;
        this.losBlockedTicks = 0;
        this.losBlockedTotal = 0;
        if (mob.m_9236_() instanceof ServerLevel sl) {
            // Marks the mob as a deserter for the sound-attract integration for as long as the
            // goal runs; m_8041_ clears the mark.
            try { SoundAttractIntegrator.setDeserter(sl, mob, true); } catch (Throwable ignored) {}
        }
        // Resuming a return leg repeats one return step of m_8037_ right away, including the
        // arrival check and watchdog, then skips the approach setup.
        if (returning) {
            if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
            if (leader != null && leader.m_6084_()) {
                // Let border goals handle movement; do not override path
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.3)) {
                    StrategicClimbManager.maybeRequestClimbForMove(mob, leader.m_20182_(), noProgressTicks);
                    var wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.3);
                }
                mob.m_21563_().m_148051_(leader);
                if (mob.m_5448_() != null) mob.m_6710_(null);
                double d = mob.m_20270_(leader);
                // Already within edgeReportArrivalRadius of the leader, the report is delivered at
                // once and the goal stops.
                if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                    finalizeReport();
                } else {
                    long now = mob.m_9236_().m_46467_();
                    if (returningSinceTick == 0) returningSinceTick = now;
                    updateProgressWatchdog(d, now);
                }
            } else {
                // With no usable leader there is no one to report to, so the run ends at once.
                this.active = false;
                m_8041_();
            }
            return;
        }
        // Approaching: path move toward the target
        this.arrivedTick = 0;
        if (targetPos != null) {
            // Drops any current path before requesting the waypoint toward the target, so a
            // previous goal's path does not carry over.
            mob.m_21573_().m_26573_();
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                StrategicClimbManager.maybeRequestClimbForMove(mob, targetPos, stuckTicks);
                var wp = NodeRouter.getWaypoint(mob, targetPos);
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
            }
        }
        // Scanning state starts fresh: angle zero, first pass, upward look bias.
        orbitAngle = 0.0;
        lastOrbitTick = (int) mob.m_9236_().m_46467_();
        mob.m_6710_(null);
        passCount = 0;
        favorUp = true;
    }

    @Override
    public boolean m_8045_() {
        // Immediately yield if assigned to revive or currently downed
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Yield when directive goals are disabled
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) return false; } catch (Throwable ignored) {}
        return active;
    }

    @Override
    public boolean m_6767_() { return returning; }

    @Override
    public void m_8037_() {
        if (targetPos == null) return;

        // Allow RETREAT order to globally interrupt scouting
        if (teamId > 0) {
            // A RETREAT order for the team ends the lookout in any phase without a report, and the
            // lookout order is left in place.
            TeamOrders.Order curOrder = TeamOrders.getOrder(teamId);
            if (curOrder == TeamOrders.Order.RETREAT) {
                // Leader is retreating - stop scouting
                active = false;
                m_8041_();
                return;
            }
        }

        // Update target position when in approach mode (not returning)
        if (!returning) {
            // During approach and scanning, a lookout order moved by more than 5 blocks restarts
            // the approach at the new spot; smaller shifts are ignored so the target does not
            // jitter.
            LookoutManager.LookoutOrder currentOrder = LookoutManager.get(teamId);
            if (currentOrder != null && currentOrder.pos != null) {
                double distToNewPos = this.targetPos.m_82554_(currentOrder.pos);
                // If position changed significantly, update target and restart approach
                if (distToNewPos > 5.0) {
                    this.targetPos = currentOrder.pos;
                    this.order = currentOrder;
                    this.scanning = false;
                    this.arrivedTick = 0;
                    this.approachStartTick = mob.m_9236_().m_46467_();
                    this.lastTargetDist = Double.MAX_VALUE;
                    this.stuckTicks = 0;
                    this.passCount = 0;
                    // Clear old navigation and start fresh
                    mob.m_21573_().m_26573_();
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                        StrategicClimbManager.maybeRequestClimbForMove(mob, targetPos, stuckTicks);
                        var wp = NodeRouter.getWaypoint(mob, targetPos);
                        NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                    }
                }
            }
        }

        if (returning) {
            // A despawned leader reference is refreshed from TeamManager, and the run ends if no
            // usable leader is found.
            if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
            if (leader == null || !leader.m_6084_()) {
                this.active = false;
                m_8041_();
                return;
            }
            // Recompute navigation toward leader
            StrategicClimbManager.maybeRequestClimbForMove(mob, leader.m_20182_(), noProgressTicks);
            var wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.3);
            mob.m_21563_().m_148051_(leader);
            if (mob.m_5448_() != null) mob.m_6710_(null);

            double d = mob.m_20270_(leader);
            // Within edgeReportArrivalRadius the report is finalized; otherwise the watchdog
            // tracks progress, starting its timer on the first step if switchToReturning did not
            // set it.
            if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                finalizeReport();
            } else {
                long now = mob.m_9236_().m_46467_();
                if (returningSinceTick == 0) returningSinceTick = now;
                updateProgressWatchdog(d, now);
            }
            return;
        } else {
            // Finds an attacker for the emergency check at the end of this step. When m_21188_
            // gives nobody, the damage source from m_21225_ is used: a projectile resolves to its
            // living owner, and a living source entity is taken directly.
            LivingEntity attacker = mob.m_21188_();
            if (attacker == null) {
                DamageSource ds = mob.m_21225_();
                if (ds != null) {
                    Entity srcEnt = ds.m_7639_();
                    if (srcEnt instanceof Projectile proj) {
                        if (proj.m_19749_() instanceof LivingEntity projOwner) {
                            attacker = projOwner;
                        }
                    } else if (srcEnt instanceof LivingEntity directSource) {
                        attacker = directSource;
                    }
                }
            }

            // Approach phase: steer toward the target, detect arrival, handle lack of line of
            // sight and being stuck, and look for threats.
            if (!scanning) {
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                    StrategicClimbManager.maybeRequestClimbForMove(mob, targetPos, stuckTicks);
                    var wp = NodeRouter.getWaypoint(mob, targetPos);
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                }
                if (mob.m_5448_() != null) mob.m_6710_(null);
                // Approaching: track distance for progress/stuck detection
                double currentDist = mob.m_20238_(targetPos);
                double horizontalDist = Math.sqrt(Math.pow(mob.m_20185_() - targetPos.f_82479_, 2) + Math.pow(mob.m_20189_() - targetPos.f_82481_, 2));
                double verticalDist = Math.abs(mob.m_20186_() - targetPos.f_82480_);
                // Climb assist for horizontally-close but vertically-offset targets
                if (horizontalDist < 4.0 && verticalDist > 2.5 && stuckTicks > 10) {
                    StrategicClimbManager.requestClimb(mob);
                }
                // Consider arrived within a square capture region
                if (horizontalDist <= 2.0 && verticalDist <= 1.5) {
                    // Require line-of-sight to vantage point before scanning
                    boolean losOk = false;
                    try {
                        Vec3 eye = mob.m_146892_();
                        // The ray aims 1.5 blocks above the target so a solid block at the
                        // target's own height does not fail the check; a MISS result means nothing
                        // blocked it.
                        Vec3 dst = new Vec3(targetPos.f_82479_, targetPos.f_82480_ + 1.5, targetPos.f_82481_);
                        BlockHitResult res = mob.m_9236_().m_45547_(new ClipContext(eye, dst, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                        losOk = (res == null || res.m_6662_() == HitResult.Type.MISS);
                    } catch (Throwable ignored) {}
                    if (losOk) {
                        scanning = true;
                        arrivedTick = mob.m_9236_().m_46467_();
                        losBlockedTicks = 0;
                        losBlockedTotal = 0;
                    } else {
                        // If we can't see the target spot, try to reposition to a nearby vantage that has LOS/pathable
                        losBlockedTicks++;
                        losBlockedTotal++;
                        // Expand vantage search radius after repeated LOS failures
                        double radius = (losBlockedTotal >= 24) ? 4.0 : 2.5;
                        // The first five blocked checks keep pressing toward the exact target, and
                        // vantage search starts once losBlockedTicks reaches 6. If no vantage
                        // qualifies, the mob falls back to the exact target.
                        if (losBlockedTicks >= 6) {
                            Vec3 vantage = pickVantageNear(targetPos, radius);
                            if (vantage != null) {
                                var wp = NodeRouter.getWaypoint(mob, vantage);
                                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                                }
                            } else {
                                // fallback: nudge closer to the exact target to break LOS pockets
                                var wp = NodeRouter.getWaypoint(mob, targetPos);
                                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                                }
                            }
                        } else {
                            // Continue pressing toward the exact target until LOS is clear
                            var wp = NodeRouter.getWaypoint(mob, targetPos);
                            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                            }
                        }
                    }
                } else {
                    // Not arrived: re-request navigation intermittently with expanding vantage radius to recover from LOS pockets

                    // Detect stuck pattern: no progress toward the target
                    if (currentDist >= lastTargetDist - 0.5) {
                        stuckTicks++;
                    } else {
                        stuckTicks = 0;
                        lastTargetDist = currentDist;
                    }

                    // Re-path when stuck or nav done
                    if (mob.m_21573_().m_26571_() && (horizontalDist > 2.5 || verticalDist > 1.5) || stuckTicks > 45) {
                        try {
                            Vec3 moveWp;
                            if (horizontalDist <= 4.0) {
                                // Near enough: prefer a vantage point where LOS is acceptable
                                Vec3 vantage = pickVantageNear(targetPos, (losBlockedTotal >= 24) ? 4.0 : 2.5);
                                moveWp = (vantage != null) ? NodeRouter.getWaypoint(mob, vantage)
                                        : NodeRouter.getWaypoint(mob, targetPos);
                            } else {
                                moveWp = NodeRouter.getWaypoint(mob, targetPos);
                            }
                            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.2)) {
                                NavLimiter.maybeMoveTo(mob, moveWp.f_82479_, moveWp.f_82480_, moveWp.f_82481_, 1.2);
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Horizontally close but far off vertically: try climbing, otherwise give up
                    if (horizontalDist < 3.0 && verticalDist > 4.0 && stuckTicks > 40) {
                        boolean climbCapable = StrategicClimbManager.isClimbCapableTeamMob(mob);
                        if (climbCapable) {
                            StrategicClimbManager.requestClimb(mob);
                        }

                        // Climb-capable mobs keep trying up to 80 stuck ticks; otherwise return now
                        if (climbCapable && stuckTicks <= 80) return;
                        if (leader instanceof ServerPlayer sp) {
                            sp.m_5661_(Component.m_237113_("§c[Lookout] Position unreachable (too high/low). Returning..."), true);
                        }
                        switchToReturning();
                        return;
                    }
                }

                // A seen enemy has already switched the goal to returning, so the rest of this
                // step is skipped.
                boolean threatDetected = detectThreats();
                if (threatDetected) return;

            } else {
                // Scanning phase: step around the target on a timer, look outward, and count
                // completed passes.
                int nowTick = (int) mob.m_9236_().m_46467_();
                if (nowTick - lastOrbitTick >= ORBIT_STEP_TICKS) {
                    lastOrbitTick = nowTick;
                    // Each step adds π/8, so sixteen steps make one pass. The look point lies 5.75
                    // blocks out along the same angle, offset ±0.6 vertically by favorUp.
                    orbitAngle += (Math.PI / 8.0);
                    double dx = Math.cos(orbitAngle) * ORBIT_RADIUS;
                    double dz = Math.sin(orbitAngle) * ORBIT_RADIUS;
                    Vec3 next = new Vec3(targetPos.f_82479_ + dx, targetPos.f_82480_, targetPos.f_82481_ + dz);
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.1)) {
                        var wp = NodeRouter.getWaypoint(mob, next);
                        NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.1);
                    }
                    double bias = favorUp ? LOOK_UP_OFFSET : -LOOK_DOWN_OFFSET;
                    Vec3 lookAt = new Vec3(targetPos.f_82479_ + Math.cos(orbitAngle) * (ORBIT_RADIUS + 3.0), targetPos.f_82480_ + bias, targetPos.f_82481_ + Math.sin(orbitAngle) * (ORBIT_RADIUS + 3.0));
                    mob.m_21563_().m_24964_(lookAt);
                    // Crossing each further multiple of 2π completes a pass; passCount reaching
                    // MIN_SCAN_PASSES sends the mob back.
                    if (orbitAngle >= (passCount + 1) * (2.0 * Math.PI)) {
                        passCount++;
                        favorUp = !favorUp;
                    }
                }
                if (mob.m_5448_() != null) mob.m_6710_(null);

                // While holding position, prioritize finding and reporting any visible enemy.
                if (detectThreats()) return;

                // No enemy after two passes: the return leg starts with emergency unset, so the
                // report says no enemy found.
                if (passCount >= MIN_SCAN_PASSES) {
                    switchToReturning();
                    return;
                }
            }

            // Reached only when the branches above did not return. An attacker on another team
            // that is not a plain ally, or that is marked secret hostile, becomes the emergency
            // and triggers the return.
            if (attacker != null && attacker.m_6084_()) {
                int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());
                // Team id 0 never counts as allied, so an attacker with no team is always treated
                // as hostile.
                boolean allied = this.teamId != 0 && attackerTeam != 0 && AllianceManager.isAllied(this.teamId, attackerTeam) && !AllianceManager.isSecretHostile(this.teamId, attackerTeam);
                if (attackerTeam != this.teamId && !allied) {
                    this.emergency = true;
                    this.emergencyPos = attacker.m_20182_();
                    try { this.emergencyName = attacker.m_5446_().getString(); } catch (Throwable ignored) {}
                    switchToReturning();
                }
            }
        }
    }

    @Override
    public void m_8041_() {
        // Shared teardown for every ending: stop navigation, clear per-run state, drop the
        // persisted returning flag and remove the deserter mark.
        mob.m_21573_().m_26573_();
        order = null;
        leader = null;
        targetPos = null;
        scanning = false;
        returning = false;
        active = false;
        emergency = false;
        emergencyPos = null;
        emergencyName = null;
        mob.getPersistentData().m_128473_("tm_lookout_returning");
        if (mob.m_9236_() instanceof ServerLevel sl) {
            try { SoundAttractIntegrator.setDeserter(sl, mob, false); } catch (Throwable ignored) {}
        }
    }

    /**
     * Starts the return leg from either approach or scanning. The flag is persisted so a reloaded
     * mob resumes heading back, and the watchdog timer and best leader distance start over.
     */
    private void switchToReturning() {
        returning = true;
        scanning = false;
        mob.getPersistentData().m_128379_("tm_lookout_returning", true);
        returningSinceTick = mob.m_9236_().m_46467_();
        lastLeaderDist = Double.MAX_VALUE;
        noProgressTicks = 0;
        // A path is requested here only when a leader is found; otherwise the next return step in
        // m_8037_ ends the run.
        if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
        if (leader != null) {
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.3)) {
                var wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.3);
            }
            mob.m_21563_().m_148051_(leader);
        }
    }

    private void finalizeReport() {
        long now = mob.m_9236_().m_46467_();
        // Capture commander info before clearing order
        UUID commanderUUID = (order != null) ? order.commanderUUID : null;
        int commanderTeamId = (order != null) ? order.commanderTeamId : 0;
        // A threat goes to the commander's team when it is above zero and always to the mob's own
        // team. Both branches write tm_edge_last_report, so a delivered report of either kind
        // advances that timestamp.
        if (emergency && emergencyPos != null) {
            // Report to commander's team
            if (commanderTeamId > 0) {
                TeamOrders.reportThreat(commanderTeamId, emergencyPos, emergencyName, now, null);
            }
            // Also report to mob's own team
            TeamOrders.reportThreat(teamId, emergencyPos, emergencyName, now, null);
            mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        } else {
            // No enemy found - just update cooldown
            mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        }
        // Notify the leader
        if (leader instanceof ServerPlayer sp) {
            if (emergency && emergencyPos != null) {
                // Direction and distance are relative to the leader. For example, a threat 30
                // blocks east and 40 north gives dx=30, dz=-40, distance 50 and direction NE,
                // shown as "Threat NE (50m)" plus ": name" when a name is known.
                Vec3 from = leader.m_20182_();
                double dx = emergencyPos.f_82479_ - from.f_82479_;
                double dz = emergencyPos.f_82481_ - from.f_82481_;
                double dist = Math.sqrt(dx * dx + dz * dz);
                String dir = dirFrom(dx, dz);
                String lbl = (emergencyName != null && !emergencyName.isEmpty()) ? (": " + emergencyName) : "";
                sp.m_5661_(Component.m_237113_("Threat " + dir + " (" + (int)dist + "m)" + lbl), true);
            } else {
                sp.m_5661_(Component.m_237113_("No enemy found."), true);
            }
        }

        // Notify the commanding player, if on a different team
        notifyCommandingPlayer(commanderUUID, commanderTeamId);

        // Clear the lookout order so scout can take new orders
        LookoutManager.clear(teamId);
        // The lookout order is cleared before teardown so the team can issue a new order.
        active = false;
        m_8041_();
    }

    /**
     * Notify the player who issued the lookout order (if they're on a different team)
     */
    private void notifyCommandingPlayer(UUID commanderUUID, int commanderTeamId) {
        // The commander is messaged only when they belong to another team and are online;
        // direction and distance are measured from the commander's own position.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (commanderUUID == null || commanderTeamId <= 0) return;
        // Only notify if commander is on a different team
        if (commanderTeamId == teamId) return;

        // Looks up the commander among online players by UUID and does nothing when none is found.
        ServerPlayer commander = sl.m_7654_().m_6846_().m_11259_(commanderUUID);
        if (commander == null) return;

        if (emergency && emergencyPos != null) {
            Vec3 from = commander.m_20182_();
            double dx = emergencyPos.f_82479_ - from.f_82479_;
            double dz = emergencyPos.f_82481_ - from.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            String dir = dirFrom(dx, dz);
            String lbl = (emergencyName != null && !emergencyName.isEmpty()) ? (": " + emergencyName) : "";
            commander.m_5661_(Component.m_237113_("§e[Team " + teamId + "] Threat " + dir + " (" + (int)dist + "m)" + lbl), true);
        } else {
            commander.m_5661_(Component.m_237113_("§e[Team " + teamId + "] No enemy found."), true);
        }
    }

    /**
     * Ends a return leg that is not getting closer: more than 40 steps without beating the best
     * leader distance by 0.25, or more than 200 since returningSinceTick. It clears the order
     * without writing tm_edge_last_report and drops any found threat.
     */
    private void updateProgressWatchdog(double d, long now) {
        // With a best of 20.0, a reading of 19.8 counts as no progress, while 19.7 resets the
        // counter and becomes the new best.
        if (d >= lastLeaderDist - 0.25) noProgressTicks++; else { noProgressTicks = 0; lastLeaderDist = d; }
        if (noProgressTicks > 40 || (now - returningSinceTick) > 200) {
            // We were unable to return to the squad leader on-feet. Treat it as no enemy has been found.
            // Do NOT count this as a valid report (no cooldown advancement).
            if (leader instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("No enemy found."), true);
            }
            LookoutManager.clear(teamId);
            active = false;
            m_8041_();
        }
    }

    /**
     * Converts a horizontal offset into one of eight compass labels, with north along negative z
     * and east along positive x.
     */
    private static String dirFrom(double dx, double dz) {
        // atan2(dx, -dz) measures clockwise from north, so dx=0, dz=-10 gives 0° (N) and dx=10,
        // dz=0 gives 90°.
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360.0;
        // Adding 22.5 centres each 45° sector on its label, and & 7 folds 360 back to 0. For
        // example 350° gives floor(372.5/45)=8, masked to 0, which is N; 90° gives
        // floor(112.5/45)=2, which is E.
        int idx = (int) Math.floor((ang + 22.5) / 45.0) & 7;
        switch (idx) {
            case 0: return "N"; case 1: return "NE"; case 2: return "E"; case 3: return "SE";
            case 4: return "S"; case 5: return "SW"; case 6: return "W"; default: return "NW";
        }
    }

    /**
     * Looks for the nearest visible enemy within a 64-block cube and, on a hit, makes it the
     * emergency and starts the return. Any exception yields false.
     */
    private boolean detectThreats() {
        if (returning) return false;

        int interval = 4;
        // Runs only when f_19797_ is a multiple of 4 and returns false otherwise.
        if ((mob.f_19797_ & (interval - 1)) != 0) return false;
        try {
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
            double r = 64.0;
            // The box reaches 64 blocks along each axis, so it is a cube and not a sphere.
            AABB box = new AABB(mob.m_20185_() - r, mob.m_20186_() - r, mob.m_20189_() - r, mob.m_20185_() + r, mob.m_20186_() + r, mob.m_20189_() + r);
            // Optional server-tick cache to reduce per-mob AABB queries
            boolean useTickCache = false;
            // The tick cache is used only when both perf switches are on; a failed config read
            // falls back to a direct level query.
            try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) {}
            // The direct query filters inside its predicate, while the cached list is unfiltered,
            // so the loop below applies the same rules to both.
            List<LivingEntity> cands = useTickCache
                ? TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512)
                : sl.m_6443_(LivingEntity.class, box, candidate ->
                        candidate != null && candidate.m_6084_() && candidate != mob
                                && !(candidate instanceof ArmorStand)
                                && !SuppressionDummyUtil.isSuppressionDummy(candidate)
                                && (
                                        (TeamManager.getTeamId(candidate.m_20148_()) != this.teamId)
                                                && (this.teamId == 0 || TeamManager.getTeamId(candidate.m_20148_()) == 0
                                                || !AllianceManager.isAllied(this.teamId, TeamManager.getTeamId(candidate.m_20148_()))
                                                || AllianceManager.isSecretHostile(this.teamId, TeamManager.getTeamId(candidate.m_20148_())))
                                )
                                && DetectionUtil.isSeenBy(mob, candidate));
            LivingEntity aim = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : cands) {
                if (e == null || !e.m_6084_() || e == mob) continue;
                // Cached results come from a radius query, so entities outside the cube are
                // dropped here to match the direct query.
                if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
                if (e instanceof ArmorStand) continue;
                if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                int et = TeamManager.getTeamId(e.m_20148_());
                if (et == this.teamId) continue;
                // Same ally rule as the attacker check: team 0 is never allied, and a
                // secret-hostile ally still counts as an enemy.
                if (this.teamId != 0 && et != 0 && AllianceManager.isAllied(this.teamId, et) && !AllianceManager.isSecretHostile(this.teamId, et)) continue;
                if (!DetectionUtil.isSeenBy(mob, e)) continue;
                double d = mob.m_20280_(e);
                // m_20280_ ranks candidates and the smallest value wins; ties keep the first one
                // found.
                if (d < best) { best = d; aim = e; }
            }
            if (aim == null) return false;
            // Looks at the enemy before switching, and the returned true makes the caller skip the
            // rest of its step.
            mob.m_21563_().m_148051_(aim);
            emergency = true;
            emergencyPos = aim.m_20182_();
            try { emergencyName = aim.m_5446_().getString(); } catch (Throwable ignored) {}
            switchToReturning();
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Pick a nearby vantage position around the target that is reachable (pathable) and has line-of-sight to the target.
     * Searches two rings, at the given radius and one block further out.
     */
    private Vec3 pickVantageNear(Vec3 target, double radius) {
        // Tries 24 candidates, 12 at 30° steps on each of two rings, and keeps the lowest-scoring
        // one. Each must see the target, be visible from the mob and have a path. Returns null
        // when none qualifies or an exception occurs.
        try {
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
            // Candidate rings at radius and radius+1 to unlock blocked LOS spots
            double r1 = Math.max(1.5, radius);
            double r2 = r1 + 1.0;
            Vec3 from = mob.m_20182_();
            Vec3 best = null;
            double bestScore = Double.MAX_VALUE;
            for (int ring = 0; ring < 2; ring++) {
                double r = (ring == 0 ? r1 : r2);
                for (int i = 0; i < 12; i++) { // 30-degree steps
                    double ang = (Math.PI * 2.0) * (i / 12.0);
                    double cx = target.f_82479_ + Math.cos(ang) * r;
                    double cz = target.f_82481_ + Math.sin(ang) * r;
                    int gx = (int) Math.floor(cx);
                    int gz = (int) Math.floor(cz);
                    // Candidates stand on the heightmap surface of their column, ignoring leaves,
                    // at the block centre; a position below an overhang is never tried.
                    int gy = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                    Vec3 cand = new Vec3(gx + 0.5, gy, gz + 0.5);
                    // LOS check from candidate to target
                    HitResult toTarget = sl.m_45547_(new ClipContext(new Vec3(cand.f_82479_, cand.f_82480_ + 1.5, cand.f_82481_), new Vec3(target.f_82479_, target.f_82480_ + 1.5, target.f_82481_), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                    if (toTarget != null && toTarget.m_6662_() != HitResult.Type.MISS) continue;
                    // LOS check from current position to vantage
                    HitResult toCand = sl.m_45547_(new ClipContext(new Vec3(from.f_82479_, mob.m_20188_(), from.f_82481_), new Vec3(cand.f_82479_, cand.f_82480_ + 1.2, cand.f_82481_), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                    if (toCand != null && toCand.m_6662_() != HitResult.Type.MISS) continue;
                    BlockPos bp = new BlockPos(gx, gy, gz);
                    // Path creation is rate-limited per level; when the budget is spent the
                    // candidate is skipped, so a quiet result can mean the budget ran out.
                    if (!PathTaskScheduler.tryConsumePathAttempt(sl)) continue;
                    boolean pathable;
                    try {
                        // A path result from m_7864_ marks the spot as reachable; an exception
                        // counts as unreachable.
                        pathable = mob.m_21573_().m_7864_(bp, 0) != null;
                    } catch (Throwable t) { pathable = false; }
                    if (!pathable) continue;
                    // Score prefers shorter travel and closeness to the target
                    double score = from.m_82557_(cand) * 0.1 + cand.m_82557_(target) * 0.05;
                    if (score < bestScore) { bestScore = score; best = cand; }
                }
            }
            return best;
        } catch (Throwable ignored) { return null; }
    }
}
