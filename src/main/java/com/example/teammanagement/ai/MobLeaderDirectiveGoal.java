/*
 * Runs on a team-leader mob and turns threat reports and the leader's own sightings into team-wide
 * orders stored in TeamOrders: march, onslaught, ambush, suppression and pincer. Each tick it
 * defaults an empty order to march, may promote a steadily held ping focus into a pincer, may fall
 * back to suppression when that focus drops out of sight, and sometimes drops a lookout marker. It
 * then handles one new threat report or, failing that, scans for enemies itself, and finally
 * clears suppression once the fire zone stays empty. Timers kept in instance fields carry state
 * between ticks, and teamId is captured by the gate method and reused by the tick.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Instance fields are per-leader bookkeeping: tick stamps throttle lookout and self-detection,
 * while the threat, clear-window and lost-focus markers stop the same event from being handled
 * twice. Shared team state lives in TeamOrders, TeamPingManager and TeamSuppressionGoal.
 */
public class MobLeaderDirectiveGoal extends Goal {
    private final Mob mob;
    /**
     * Written only by the gate method and read by the tick and helpers; the continue check ends
     * the goal once the mob's current team id differs from this cached one.
     */
    private int teamId;
    /**
     * -1 so that the first reported threat, whose time is a non-negative game time, counts as new.
     */
    private long lastThreatHandledTime = -1L;
    private long lastSelfDetectTime = 0;
    private long lastLookoutTick = 0;
    private final RandomSource rng;
    /**
     * -1 means no clear window is running; otherwise it holds the game time at which the
     * suppression zone was first seen empty.
     */
    private long suppressionClearSinceTick = -1L;
    private UUID focusLostUuid = null;
    /**
     * Pairs with focusLostUuid: the time at which that focus was first found unseen, or -1 when no
     * timer is running.
     */
    private long focusLostSinceTick = -1L;

    public MobLeaderDirectiveGoal(Mob mob) {
        this.mob = mob;
        // An empty Goal.Flag set reserves no controls, so this goal can run next to movement and
        // targeting goals without blocking them.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
        this.rng = mob.m_217043_();
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (mob.m_9236_().m_5776_()) return false;
        // Each guard below swallows Throwable, so a failing check lets evaluation continue rather
        // than blocking the goal.
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        // Reviving lock guard
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Guard: Downed mobs can't issue directives
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        // Cached here for the tick method; team ids of zero or below mean no team, and the goal
        // does not start for them.
        teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;

        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // Starts only when the registered leader entity is this exact mob; a player or another mob
        // as leader yields false.
        if (leader instanceof Mob && leader == mob) return true;

        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (mob.m_9236_().m_5776_()) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        // Compares against the id cached at start, so moving to another team ends the goal even if
        // the mob leads the new one.
        if (TeamManager.getTeamId(mob.m_20148_()) != teamId) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Hard guard (defensive): never tick directives for lock-reviving mobs.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        // An empty order becomes MARCH with this mob as commander, so every branch below sees at
        // least MARCH.
        if (order == TeamOrders.Order.NONE) {
            TeamOrders.setMarchOrder(teamId, mob.m_20148_());
            order = TeamOrders.Order.MARCH;
        }

        // --- Auto PINCER: tap-to-hold focus, then pin with blockers
        tryAutoPincerFromHoldingFocus(sl, order);
        // Read again because the pincer step may have replaced the order; on failure the earlier
        // value is kept.
        try {
            order = TeamOrders.getOrder(teamId);
        } catch (Throwable ignored) {
        }

        // --- Suppression fallback: when focus lost for a while
        if (order == TeamOrders.Order.MARCH) {
            // The fallback can switch the order to SUPPRESSION, so the order is read again
            // afterwards.
            trySuppressionFallbackFromLostFocus(sl);
            order = TeamOrders.getOrder(teamId);
        } else {
            // Under any other order the lost-focus timer is reset, so time spent in, say,
            // ONSLAUGHT never counts toward a later fallback.
            focusLostUuid = null;
            focusLostSinceTick = -1L;
        }

        // --- Passive Lookout (march/none only)
        if ((order == TeamOrders.Order.MARCH || order == TeamOrders.Order.NONE) && mob.f_19797_ - lastLookoutTick > 200) {
            if (rng.m_188501_() < 0.05f) {
                Vec3 from = mob.m_20299_(1.0f);
                Vec3 look = mob.m_20154_();
                final double reach = 48.0;
                Vec3 to = from.m_82549_(look.m_82490_(reach));
                HitResult hit = mob.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                // Marks the first block hit along the 48-block gaze, or the full-length end point
                // when nothing is hit.
                Vec3 pos = (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
                long now = mob.m_9236_().m_46467_();
                LookoutManager.set(teamId, pos, now, null, teamId);
                lastLookoutTick = mob.f_19797_;
            }
        }

        TeamOrders.ThreatInfo t = TeamOrders.getLastThreat(teamId);
        // Only a report newer than the last one handled is processed, so each report drives at
        // most one decision.
        if (t != null && t.time > lastThreatHandledTime) {
            // Outside MARCH and NONE the report is marked handled without acting, so it is not
            // picked up later when the order returns to march.
            if (order != TeamOrders.Order.MARCH && order != TeamOrders.Order.NONE) {
                lastThreatHandledTime = t.time;
                return;
            }

            boolean hasEntity = t.entityUuid != null;
            double dist = Double.MAX_VALUE;
            Vec3 threatPos = t.pos;
            LivingEntity threatEntity = null;
            if (hasEntity) {
                Entity ent = sl.m_8791_(t.entityUuid);
                // A UUID that no longer resolves to a living entity in this level falls back to
                // the distance to the reported position.
                if (ent instanceof LivingEntity le) {
                    dist = mob.m_20270_(le);
                    threatPos = le.m_20182_();
                    threatEntity = le;
                } else {
                    dist = mob.m_20182_().m_82554_(t.pos);
                }
            } else {
                // A position-only report is upgraded when the leader is looking at a hostile: the
                // threat is re-reported with that entity's UUID; otherwise the point the leader is
                // looking at replaces the reported position.
                dist = mob.m_20182_().m_82554_(t.pos);
                LivingEntity looked = findLookedAtHostile(sl, 48.0);
                if (looked != null) {
                    threatEntity = looked;
                    threatPos = looked.m_20182_();
                    dist = mob.m_20270_(looked);
                    TeamOrders.reportThreat(teamId, threatPos, looked.m_7755_().getString(), t.time, looked.m_20148_());
                } else {
                    Vec3 lookPos = raycastLookPos(sl, 48.0);
                    if (lookPos != null) {
                        threatPos = lookPos;
                        dist = mob.m_20182_().m_82554_(threatPos);
                    }
                }
            }

            // Allies are counted around the leader and enemies around the threat, each within 16
            // blocks; these counts decide whether the team can rush.
            int allies = countAllies(sl, mob.m_20182_(), 16.0);
            int enemies = countEnemies(sl, threatPos, 16.0);

            if (threatEntity == null) {
                // Re-reports a position-only threat, carrying any position taken from the leader's
                // gaze, under the original time.
                TeamOrders.reportThreat(teamId, threatPos, t.name, t.time, t.entityUuid);
            }

            if (threatEntity != null) {
                try { TeamPingManager.mobPing(mob, threatEntity); } catch (Throwable ignored) {}
                // Example: a target 10 blocks away with 3 allies against 2 enemies gives
                // ONSLAUGHT; at 15 blocks, or when outnumbered, leftover suppression targets are
                // removed and the team marches at the target instead.
                if (dist <= 12.0 && allies >= enemies) {
                    TeamOrders.setOrder(teamId, TeamOrders.Order.ONSLAUGHT);
                } else {
                    // If a detected threat exists, prefer pursuing it over preset suppression targets.
                    TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    TeamOrders.setMarchOrder(teamId, mob.m_20148_());
                }
            } else if (dist <= 12.0 && allies >= enemies) {
                TeamOrders.setOrder(teamId, TeamOrders.Order.ONSLAUGHT);
            } else if (dist >= 24.0) {
                TeamOrders.setOrder(teamId, TeamOrders.Order.AMBUSH);
            } else {
                // The raw threat point may sit far above or below the leader; it is moved to a
                // usable height before the fire zone and targets are placed there.
                Vec3 zone = sanitizeSuppressionZone(sl, threatPos);
                TeamOrders.setOrder(teamId, TeamOrders.Order.SUPPRESSION);
                TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
                TeamSuppressionGoal.spawnSuppressionTargets(teamId, zone, sl);
            }
            lastThreatHandledTime = t.time;
            // Returning here skips self-detection, the border nudge and suppression auto-clear for
            // this tick.
            return;
        }

        // Self-detection runs when more than 60 ticks have passed since the last hit; the stamp
        // moves only on a find, so after that gap the search repeats every tick until an enemy
        // turns up.
        if (mob.f_19797_ - lastSelfDetectTime > 60) {
            // An enemy in the leader's line of gaze is preferred; otherwise the nearest visible
            // hostile within 32 blocks is used.
            LivingEntity enemy = findLookedAtHostile(sl, 48.0);
            if (enemy == null) {
                enemy = findNearestHostile(sl);
            }
            if (enemy != null) {
                long now = mob.m_9236_().m_46467_();
                // Reported with the current time, which is newer than lastThreatHandledTime, so if
                // getLastThreat returns this report the threat branch will evaluate it again on a
                // following tick.
                TeamOrders.reportThreat(teamId, enemy.m_20182_(), enemy.m_7755_().getString(), now, enemy.m_20148_());
                try { TeamPingManager.mobPing(mob, enemy); } catch (Throwable ignored) {}
                double dist = mob.m_20270_(enemy);
                int allies = countAllies(sl, mob.m_20182_(), 16.0);
                int enemies = countEnemies(sl, enemy.m_20182_(), 16.0);
                if (dist <= 12.0 && allies >= enemies) {
                    TeamOrders.setOrder(teamId, TeamOrders.Order.ONSLAUGHT);
                } else {
                    // Ensure suppression targets do not take priority over a real target we detected.
                    TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    TeamOrders.setMarchOrder(teamId, mob.m_20148_());
                }
                lastSelfDetectTime = mob.f_19797_;
            }
        }

        // While marching, nudge the mob toward the world center, away from the border
        if (order == TeamOrders.Order.MARCH) {
            WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05);
        }

        // Auto-clear SUPPRESSION when area is empty and no recent contact
        try {
            TeamOrders.Order cur = TeamOrders.getOrder(teamId);
            if (cur == TeamOrders.Order.SUPPRESSION) {
                Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
                boolean areaClear = true;
                // A missing fire zone leaves areaClear true, so suppression without a zone can
                // still end once a clear condition holds.
                if (zone != null) {
                    final double r = 18.0;
                    // Checks a cube 36 blocks wide centred on the fire zone.
                    AABB box = new AABB(zone.f_82479_ - r, zone.f_82480_ - r, zone.f_82481_ - r,
                                         zone.f_82479_ + r, zone.f_82480_ + r, zone.f_82481_ + r);
                    // Optional per-tick entity cache with capped results; loop exits on first visible hostile
                    final int SUP_CLEAR_CAP = 16;
                    final int SUP_CLEAR_QUERY_CAP = 512;
                    boolean useTickCache = false;
                    try {
                        useTickCache = TeamConfig.COMMON.perfEnabled.get()
                                && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
                    } catch (Throwable ignored) {
                        useTickCache = false;
                    }
                    List<LivingEntity> nearby;
                    if (useTickCache) {
                        // The cached query is radius-based and may return entities outside the
                        // cube, which is why the loop re-tests each bounding box against it when
                        // the cache is used.
                        nearby = TickEntityQueryCache.getLiving(sl, zone, r, SUP_CLEAR_CAP, SUP_CLEAR_QUERY_CAP);
                    } else {
                        nearby = sl.m_6443_(LivingEntity.class, box,
                                e -> e != null && e.m_6084_());
                    }
                    int myTeam = TeamManager.getTeamId(mob.m_20148_());
                    for (LivingEntity e : nearby) {
                        if (e == null || !e.m_6084_()) continue;
                        if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
                        if (e instanceof ArmorStand) continue;
                        // Team/alliance filtering: skip allied and non-hostile entities
                        int et = TeamManager.getTeamId(e.m_20148_());
                        if (et == myTeam) continue;
                        boolean hostile;
                        // Hostility rule shared with the other scans: when both sides have a team,
                        // hostile means not allied or secretly hostile; when either side is
                        // unteamed, everything counts as hostile unless preventPassiveTargeting is
                        // on, in which case only teamed entities do.
                        if (myTeam != 0 && et != 0) {
                            hostile = !AllianceManager.isAllied(myTeam, et)
                                    || AllianceManager.isSecretHostile(myTeam, et);
                        } else {
                            hostile = !TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0;
                        }
                        // Only a hostile the leader can detect keeps the area occupied; unseen
                        // hostiles do not hold suppression open.
                        if (hostile && DetectionUtil.isSeenBy(mob, e)) {
                            areaClear = false;
                            break;
                        }
                    }
                }

                TeamOrders.ThreatInfo recent = TeamOrders.getLastThreat(teamId);
                long now = mob.m_9236_().m_46467_();
                long ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
                // No recorded threat counts as expired, and a ttl of zero or less means a recorded
                // threat never expires on age.
                boolean threatExpired = (recent == null) || (ttl > 0 && now - recent.time > ttl);

                // Prevent flip-flop: auto-clear only after a continuous clear time.
                if (areaClear) {
                    // The window starts on the first clear tick and any detected hostile resets
                    // it, so only an unbroken clear stretch counts.
                    if (suppressionClearSinceTick < 0L) suppressionClearSinceTick = now;
                } else {
                    suppressionClearSinceTick = -1L;
                }

                final long SUPPRESSION_CLEAR_DELAY_TICKS = 80L; // 4 seconds
                // Example: clear since tick 1000 and now at 1080 gives exactly 80 ticks, which is
                // long enough.
                boolean clearLongEnough = (suppressionClearSinceTick >= 0L) && (now - suppressionClearSinceTick >= SUPPRESSION_CLEAR_DELAY_TICKS);

                // Either an expired contact or an 80-tick clear window ends suppression, but the
                // zone must be clear on this very tick.
                if (areaClear && (threatExpired || clearLongEnough)) {
                    TeamOrders.setMarchOrder(teamId, mob.m_20148_());
                    TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    suppressionClearSinceTick = -1L;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Promotes the team's ping focus to a pincer once the focus has stayed within holdRadius of
     * where it was first seen for activateAfter ticks. The candidate lives in the shared
     * TeamOrders pincer state, is sampled every sampleInterval ticks, and is cleared whenever the
     * order, cooldown or focus rules out a pincer.
     */
    private void tryAutoPincerFromHoldingFocus(ServerLevel sl, TeamOrders.Order order) {
        if (sl == null) return;
        try {
            if (!TeamConfig.COMMON.pincerEnabled.get()) return;
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return;
        } catch (Throwable ignored) {
            return;
        }
        // Only operate in states where pin makes sense.
        boolean allowFromDirective = (order == TeamOrders.Order.MARCH) || (order == TeamOrders.Order.ONSLAUGHT) || (order == TeamOrders.Order.SUPPRESSION);
        if (!allowFromDirective) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        long now = 0L;
        // now stays 0 if reading the time fails; the checks below that use now require it to be
        // positive.
        try { now = sl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        TeamOrders.PincerState ps = TeamOrders.getOrCreatePincerState(teamId);
        if (ps == null) return;
        // The cooldown applies only when both now and the cooldown end are positive.
        if (now > 0L && ps.cooldownUntilTick > 0L && now < ps.cooldownUntilTick) {
            // During cooldown, clear candidate to avoid immediate re-lock.
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }
        if (focus == null || !focus.m_6084_()) {
            // No valid focus -> clear candidate
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        // Never allow dummy armor stands as pin anchor
        boolean bad = false;
        try {
            if (focus instanceof ArmorStand) bad = true;
            if (SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
            int focusTeam = TeamManager.getTeamId(focus.m_20148_());
            // A focus whose team id equals -(teamId + 1) is rejected; for example, team 3 rejects
            // a focus with team id -4.
            if (teamId > 0 && focusTeam == (-(teamId + 1))) bad = true;
        } catch (Throwable ignored) {}
        if (bad) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        UUID focusUuid = focus.m_20148_();
        Vec3 focusPos = focus.m_20182_();

        // Config (safe reads, defaults on failure)
        int sampleInterval = 50;
        int activateAfter = 200;
        double holdRadius = 20.0;
        try {
            // Values read from config are clamped: the sample interval to at least 1 tick, the
            // delay and radius to at least 0.
            sampleInterval = Math.max(1, TeamConfig.COMMON.pincerSampleIntervalTicks.get());
            activateAfter = Math.max(0, TeamConfig.COMMON.pincerActivateAfterTicks.get());
            holdRadius = Math.max(0.0, TeamConfig.COMMON.pincerHoldRadiusBlocks.get());
        } catch (Throwable ignored) {}

        // activate immediately (no disengage/hold requirement)
        if (activateAfter == 0) {
            Vec3 anchor = focus.m_20182_();
            // Base direction is the horizontal unit vector from the anchor toward the leader; for
            // example, leader at (10, 64, 0) and anchor at (0, 64, 0) give (1, 0, 0). A leader
            // standing on the anchor falls back to +Z.
            Vec3 base = mob.m_20182_().m_82546_(anchor);
            base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
            if (base.m_82556_() < 1.0e-6) base = new Vec3(0.0, 0.0, 1.0);
            base = base.m_82541_();

            TeamOrders.setPincerOrderFromCommander(teamId,
                    focusUuid,
                    anchor,
                    base,
                    mob.m_20148_(),
                    now);
            return;
        }


        // A different focus replaces the candidate and starts its timer at the current tick;
        // activation is checked no earlier than the next tick.
        if (ps.candidateFocusUuid == null || !ps.candidateFocusUuid.equals(focusUuid)) {
            // New candidate -> start timer
            ps.candidateFocusUuid = focusUuid;
            ps.candidateStartTick = now;
            ps.lastSampleTick = now;
            ps.candidateAnchorPos = focusPos;
            return;
        }

        // Same candidate: enforce stability sampling
        if (ps.candidateAnchorPos == null) {
            ps.candidateStartTick = now;
            ps.lastSampleTick = now;
            ps.candidateAnchorPos = focusPos;
            return;
        }

        // Every sampleInterval ticks, verify it hasn't moved too far
        if (now > 0L && ps.lastSampleTick > 0L && (now - ps.lastSampleTick) >= sampleInterval) {
            ps.lastSampleTick = now;
            try {
                if (focusPos.m_82554_(ps.candidateAnchorPos) > holdRadius) {
                    // Too dynamic -> reset and treat as new focus
                    ps.candidateStartTick = now;
                    ps.candidateAnchorPos = focusPos;
                    return;
                }
            } catch (Throwable ignored) {
                ps.candidateStartTick = now;
                ps.candidateAnchorPos = focusPos;
                return;
            }
        }

        // Activation condition
        if ((now - ps.candidateStartTick) >= activateAfter) {
            // Anchor and base direction come from the commander/leader POV.
            Vec3 anchor = focus.m_20182_();
            Vec3 base = mob.m_20182_().m_82546_(anchor);
            base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
            if (base.m_82556_() < 1.0e-6) base = new Vec3(0.0, 0.0, 1.0);
            base = base.m_82541_();

            TeamOrders.setPincerOrderFromCommander(teamId,
                    focusUuid,
                    anchor,
                    base,
                    mob.m_20148_(),
                    now);
        }
    }

    /**
     * When our focus is lost for a short window, start SUPPRESSION at the focus position.
     */
    private void trySuppressionFallbackFromLostFocus(ServerLevel sl) {
        // Starts SUPPRESSION at the team focus once the leader has been unable to see that same
        // focus for the configured delay. The timer is tied to the focus UUID and resets when the
        // focus changes, dies, or comes back into view.
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) {
                focusLostUuid = null;
                focusLostSinceTick = -1L;
                return;
            }
        } catch (Throwable ignored) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }

        if (focus == null || !focus.m_6084_()) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        UUID id = focus.m_20148_();
        long now = sl.m_46467_();

        boolean seen = false;
        try { seen = DetectionUtil.isSeenBy(mob, focus); } catch (Throwable ignored) { seen = false; }

        // Seeing the focus again cancels the lost timer.
        if (seen) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        // start timer
        if (focusLostUuid == null || !id.equals(focusLostUuid)) {
            focusLostUuid = id;
            focusLostSinceTick = now;
            return;
        }

        long delay = 60L;
        try { delay = TeamConfig.COMMON.suppressionFocusLostToSuppressionDelayTicks.get(); } catch (Throwable ignored) {}
        // A delay of zero or less turns the fallback off; the timer fields are kept but never
        // fire.
        if (delay <= 0L) return;

        if (focusLostSinceTick < 0L) focusLostSinceTick = now;
        // Example: with the default of 60, a focus lost at tick 500 triggers suppression at tick
        // 560.
        if (now - focusLostSinceTick < delay) return;

        // Trigger suppression at the focus position
        Vec3 pos = focus.m_20182_();
        Vec3 zone = sanitizeSuppressionZone(sl, pos);

        // Reported with the current time; since the order is now SUPPRESSION, the threat branch on
        // a later tick marks it handled without acting. The focus UUID is kept, so if the order
        // returns to MARCH while the focus is still unseen, the timer restarts and can fire again
        // after another delay.
        TeamOrders.reportThreat(teamId, pos, focus.m_7755_().getString(), now, focus.m_20148_());
        TeamOrders.setOrder(teamId, TeamOrders.Order.SUPPRESSION);
        TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
        TeamSuppressionGoal.spawnSuppressionTargets(teamId, zone, sl);

        // reset lost timer (state machine will manage SUPPRESSION end)
        focusLostSinceTick = -1L;
    }

    /**
     * Returns the closest entity within 32 blocks of the leader's bounding box that passes the
     * hostility rule and can be detected by the leader, comparing squared distances; null when
     * none qualify.
     */
    private LivingEntity findNearestHostile(ServerLevel sl) {
        final double r = 32.0;
        AABB box = mob.m_20191_().m_82400_(r);
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }
        List<LivingEntity> list;
        if (useTickCache) {
            list = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_());
        }
        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        for (LivingEntity e : list) {
            if (e == null) continue;
            if (!e.m_6084_()) continue;
            if (e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            if (e instanceof Player pl) {
                // Players for which m_7500_ or m_5833_ is true are never picked.
                if (pl.m_7500_() || pl.m_5833_()) continue;
            }
            if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
            int et = TeamManager.getTeamId(e.m_20148_());
            if (et == myTeam) continue;
            boolean hostile;
            if (myTeam != 0 && et != 0) {
                hostile = !AllianceManager.isAllied(myTeam, et)
                        || AllianceManager.isSecretHostile(myTeam, et);
            } else {
                hostile = !TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0;
            }
            if (!hostile) continue;
            if (!DetectionUtil.isSeenBy(mob, e)) continue;
            double d2 = mob.m_20280_(e);
            if (d2 < bestD2) { bestD2 = d2; best = e; }
        }
        return best;
    }

    /**
     * Finds hostiles near the leader's line of gaze: a ray from the eyes runs up to reach or the
     * first block, a box around that segment widened by 0.75 gathers candidates, and each is
     * checked for range, block cover and detection. Among those left, the one closest to the
     * leader, not to the ray, wins; any failure returns null.
     */
    private LivingEntity findLookedAtHostile(ServerLevel sl, double reach) {
        try {
            int myTeam = TeamManager.getTeamId(mob.m_20148_());
            Vec3 from = mob.m_20299_(1.0f);
            Vec3 look = mob.m_20154_();
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));

            HitResult hit = sl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            Vec3 end = (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;

            AABB box = new AABB(from, end).m_82400_(0.75);
            List<LivingEntity> entities = sl.m_6443_(LivingEntity.class, box,
                    e -> e != null && e.m_6084_() && e != mob);

            LivingEntity best = null;
            double bestD2 = Double.MAX_VALUE;
            for (LivingEntity e : entities) {
                if (!isValidThreatCandidate(e, myTeam)) continue;

                Vec3 eye = e.m_20299_(1.0f);
                // Eye positions beyond reach + 1 are skipped; with reach 48 that is a squared
                // distance above 2401.
                if (from.m_82557_(eye) > (reach + 1.0) * (reach + 1.0)) continue;

                HitResult bh = sl.m_45547_(new ClipContext(from, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                if (bh != null && bh.m_6662_() == HitResult.Type.BLOCK) {
                    double blockD = bh.m_82450_().m_82554_(from);
                    double entD = eye.m_82554_(from);
                    // A block counts as cover only when it is more than 0.15 blocks nearer than
                    // the eyes; for example, a block at 10.0 and eyes at 10.1 do not block.
                    if (blockD + 0.15 < entD) continue;
                }

                if (!DetectionUtil.isSeenBy(mob, e)) continue;

                double d2 = mob.m_20280_(e);
                if (d2 < bestD2) { bestD2 = d2; best = e; }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first block hit along the gaze, or the full-reach end point; null for a
     * zero-length look vector or on any failure.
     */
    private Vec3 raycastLookPos(ServerLevel sl, double reach) {
        try {
            Vec3 from = mob.m_20299_(1.0f);
            Vec3 look = mob.m_20154_();
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            HitResult hit = sl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            return (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rejects players flagged by m_7500_ or m_5833_, suppression dummies and teammates, then
     * applies the same team and alliance hostility rule as the other scans.
     */
    private boolean isValidThreatCandidate(LivingEntity e, int myTeam) {
        if (e instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        if (SuppressionDummyUtil.isSuppressionDummy(e)) return false;
        int et = TeamManager.getTeamId(e.m_20148_());
        if (et == myTeam) return false;
        if (myTeam != 0 && et != 0) {
            return !AllianceManager.isAllied(myTeam, et)
                    || AllianceManager.isSecretHostile(myTeam, et);
        }
        return !TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0;
    }

    /**
     * Counts living entities of the leader's own team near the point, excluding the leader; there
     * is no visibility check, so hidden teammates count too.
     */
    private int countAllies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        AABB box = new AABB(center, center).m_82400_(radius);
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }
        List<LivingEntity> list;
        if (useTickCache) {
            list = TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_() && e != mob);
        }
        int c = 0;
        for (LivingEntity e : list) {
            if (e == null) continue;
            if (!e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            int et = TeamManager.getTeamId(e.m_20148_());
            if (et == myTeam) c++;
        }
        return c;
    }

    /**
     * Counts entities near the point that pass the hostility rule; unlike the detection scans it
     * skips no dummies and needs no line of sight, so unseen enemies raise the count.
     */
    private int countEnemies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        AABB box = new AABB(center, center).m_82400_(radius);
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }
        List<LivingEntity> list;
        if (useTickCache) {
            list = TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_() && e != mob);
        }
        int c = 0;
        for (LivingEntity e : list) {
            if (e == null) continue;
            if (!e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            if (e instanceof Player pl) {
                if (pl.m_7500_() || pl.m_5833_()) continue;
            }
            int et = TeamManager.getTeamId(e.m_20148_());
            if (et == myTeam) continue;
            boolean hostile;
            if (myTeam != 0 && et != 0) {
                hostile = !AllianceManager.isAllied(myTeam, et)
                        || AllianceManager.isSecretHostile(myTeam, et);
            } else {
                hostile = !TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0;
            }
            if (hostile) c++;
        }
        return c;
    }

    /**
     * A point within 12 blocks of the leader's height is used as is. Otherwise a ray runs from one
     * block above the point down to 96 blocks below it, stopping at minY, and the first block hit
     * gives the ground height. Example: leader at y 64 and point at y 90 gives dy 26, so the ray
     * goes from y 91 to y -6 unless minY is higher.
     */
    private Vec3 sanitizeSuppressionZone(ServerLevel sl, Vec3 raw) {
        if (raw == null) return null;
        double dy = raw.f_82480_ - mob.m_20186_();
        if (Math.abs(dy) <= 12.0) return raw;
        try {
            Vec3 start = new Vec3(raw.f_82479_, raw.f_82480_ + 1.0, raw.f_82481_);
            double minY = sl.m_141937_() + 1.0;
            Vec3 end = new Vec3(raw.f_82479_, Math.max(minY, raw.f_82480_ - 96.0), raw.f_82481_);
            HitResult hit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 loc = hit.m_82450_();
                // Keep within world bounds to avoid invalid target points.
                double clampedY = Mth.m_14008_(loc.f_82480_, minY, sl.m_151558_() - 1.0);
                return new Vec3(raw.f_82479_, clampedY, raw.f_82481_);
            }
        } catch (Throwable ignored) {}
        // When nothing is hit, or the ray fails, the point is kept at the leader's own height.
        return new Vec3(raw.f_82479_, mob.m_20186_(), raw.f_82481_);
    }

}
