package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Guerrilla ambush behavior:
 * - Hold AMBUSH when idle at a covered position toward the threat line
 * - When an enemy comes into detection range, ATTACK for a short burst
 * - Then retreat back to cover and resume AMBUSH
 */
public class TeamAmbushGoal extends Goal {
    private final Mob mob;
    private LivingEntity leader;
    private Vec3 coverPos;
    private TeamOrders.ThreatInfo threatAtStart;
    private int ticksInPosition = 0;
    /**
     * This counts settled ticks only and is reset after each re-evaluation check.
     */
    private int ticksSinceLastEval = 0; // Throttle position evaluation
    private long lastEnemyCheckTick = 0; // Throttle enemy detection scans
    private LivingEntity cachedNearbyEnemy = null; // Cache enemy to avoid rescanning
    private long lastCoverReevaluationTick = 0; // When we last re-evaluated cover position

    // Guerrilla state
    private enum GuerrillaPhase { AMBUSH, ATTACK, RETREAT }
    private enum AttackSubphase { PEEK, SHOOT }
    private GuerrillaPhase currentPhase = GuerrillaPhase.AMBUSH;
    private LivingEntity currentTarget;
    private int attackTicksRemaining = 0;
    private int retreatTicksRemaining = 0;
    private Vec3 retreatTarget;
    /**
     * This is a world tick. 0 means unset.
     */
    private long peekStopTick = 0L; // stop-to-look gating during peek
    private AttackSubphase attackSubphase = null;
    private Vec3 peekTargetPos = null; // chosen side peek target
    /**
     * This is a world tick until which peek path requests are refused.
     */
    private long peekRetryUntilTick = 0L; // rate limit peek path attempts
    // Keep a grace window to stay in ATTACK even if we momentarily lose LOS/target
    private int engageLostGraceTicksRemaining = 0;

    // Fire zone center for this ambush context (shared across threat reports)
    private Vec3 fireZone = null;

    // Move-to-settle logging state
    private Vec3 lastLoggedCover = null;
    private boolean settledLogged = false;
    // Cache-only anchor for fire zone text to avoid follower writing per-tick
    private Vec3 coverAnchorFireZone = null;

    // Brief soft-yield window after meaningful engagement to avoid immediate re-acquisition
    private long softYieldUntilTick = 0L;

    public TeamAmbushGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_6767_() {
        return true;
    }

    // Prefer a position that actually faces the target when possible
    private Vec3 computePeekPosition(LivingEntity target) {
        // Base on existing cover point
        Vec3 base = coverPos != null ? coverPos : mob.m_20182_();
        Vec3 dir = target.m_20182_().m_82546_(base);
    // A target at the base point, or directly above it, has no usable horizontal direction, so +X
    // is used instead of normalizing a zero vector.
    if (dir.m_82556_() < 1.0e-6) dir = new Vec3(1, 0, 0);
        // Flatten vertical component for planar peeking first
        dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
    if (dir.m_82556_() < 1.0e-6) dir = new Vec3(1, 0, 0);
        dir = dir.m_82541_();
        // (-z, 0, x) is the horizontal perpendicular to dir. For dir (1, 0, 0) it gives (0, 0, 1).
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
        // Sample points around base
        double[] forwards = {0.8, 1.2, 1.6, 2.0};
        double[] laterals = {-1.5, -1.2, -0.8, 0.0, 0.8, 1.2, 1.5};
        Vec3 best = null;
        double bestVisible = -1.0;
        Vec3 targetEye = target.m_146892_();
        for (double f : forwards) {
            for (double s : laterals) {
                Vec3 cand = base.m_82549_(dir.m_82490_(f)).m_82549_(right.m_82490_(s));
                // Require line-of-sight from candidate to target eye
                // Compute mob eye-height at candidate for more accurate LOS
                Vec3 start = new Vec3(cand.f_82479_, cand.f_82480_ + mob.m_20192_(), cand.f_82481_);
                HitResult hr = mob.m_9236_().m_45547_(new ClipContext(start, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                // The first candidate with a clear line to the target's eye wins. The loop tries
                // the nearest forward step first, then laterals from -1.5 to 1.5.
                if (hr == null || hr.m_6662_() == HitResult.Type.MISS) {
                    return cand; // immediate visibility
                }
                // Track the farthest visible segment as fallback
                double vis = start.m_82554_(hr.m_82450_());
                if (vis > bestVisible) {
                    bestVisible = vis;
                    best = cand;
                }
            }
        }
        // Every blocked candidate has a distance of at least 0, which beats -1. So once the
        // 28-sample loop runs, best is non-null here.
        return best; // may be null
    }

    @Override
    public boolean m_8036_() {
    // Downed/zombified minions must not advance AI states
    try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
    try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Performance: skip directive goals while offscreen AI is throttled
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Ids of 0 or below mean unteamed or a zombie team. Neither runs this goal.
        if (teamId <= 0) return false;

        TeamRole role = TeamManager.getRole(mob.m_20148_());
        // Leaders never run the ambush themselves. Only members do.
        if (role == TeamRole.LEADER) return false;

        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) return false;
    // Reaction/hysteresis gate: if still locking previous target, avoid switching to AMBUSH
    if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.AMBUSH)) return false;

        // The leader reference is refreshed on every start check and may be null.
        leader = TeamManager.getLeaderEntity(teamId);
    // Brief cooldown after engagement: avoid immediate re-acquisition
    if (mob.m_9236_() != null && mob.m_9236_().m_46467_() < softYieldUntilTick) return false;

    // Soft-yield: do not START AMBUSH if a valid hostile target exists or minion is actively charging a ranged weapon
    if (mob.m_9236_() != null) {
      LivingEntity vt = mob.m_5448_();
      boolean hostileTarget = vt != null && vt.m_6084_() && isValidThreat(vt, teamId);
      boolean charging = mob.m_6117_() && isRangedCombatant();
      if (hostileTarget || charging) {
        long now = mob.m_9236_().m_46467_();
        long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
        // The deadline is only extended once it has passed, so a persisting target cannot keep
        // pushing it forward. Each window lasts guerrillaShootDurationMax ticks.
        if (now >= softYieldUntilTick) {
          softYieldUntilTick = now + dur;
          if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (pre-start): target/charging detected, yielding until {}", mob.m_7755_().getString(), softYieldUntilTick);
          }
        }
        return false;
      }
    }

        // We need a fire zone; either persisted or a reasonable fallback 16 blocks forward
        // Do not force-compute cover here; allow fallback cover near leader if none found yet

        return true;
    }

    @Override
    public void m_8056_() {
        // Drop targets that are armor stands, suppression dummies or our own zombie team
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = cur instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // Zombie teams are stored as the negative of the owning team id minus one, so team
                // 3 owns zombie team -4. The mt > 0 check keeps an unteamed mob (id 0) from
                // matching entities on id -1.
                boolean isZombieTeam = (mt > 0) && et == -(mt + 1);
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}
        // Per-start combat state is reset, but currentPhase is kept on purpose, so an interrupted
        // retreat resumes.
        cachedNearbyEnemy = null; // Clear cache
        currentTarget = null;
        retreatTarget = null;
    attackSubphase = null;
    peekTargetPos = null;
    peekStopTick = 0L;
    peekRetryUntilTick = 0L;
        engageLostGraceTicksRemaining = 0;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.ThreatInfo last = TeamOrders.getLastThreat(teamId);
        Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
        // The fire zone is shared per team, so the first member to start fixes it for everyone.
        // The fallback is the last threat position, or 16 blocks along the look vector of the
        // leader (or this mob if the leader is dead).
        if (zone == null) {
            Vec3 anchorPos0 = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
            Vec3 look0 = (leader != null && leader.m_6084_()) ? leader.m_20154_() : mob.m_20154_();
            zone = (last != null) ? last.pos : anchorPos0.m_82549_(look0.m_82490_(16.0));
            TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
        }
        // Keep a local reference for path evaluation this tick; do not write per-mob text persistence each tick
        fireZone = zone;
        threatAtStart = last;
        // Prefer an officially computed covered position if found
        Vec3 anchorPos = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
        // coverPos survives a stop while the order is still AMBUSH, so a restart reuses the old
        // cover without a new search.
        if (coverPos == null) {
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.ambushMaxSamples.get();
            coverPos = CoverFinder.findCoverForTeam(mob, teamId, anchorPos, fireZone, radius, minH, samples);
            // If no cover found, choose a fallback position on a ring around the anchor
            if (coverPos == null) {
                Vec3 toThreat = fireZone.m_82546_(anchorPos);
                if (toThreat.m_82556_() < 1.0e-4) toThreat = new Vec3(1, 0, 0);
                toThreat = toThreat.m_82541_();
                Vec3 right = new Vec3(-toThreat.f_82481_, 0, toThreat.f_82479_).m_82541_();
                double angle = mob.m_217043_().m_188500_() * Math.PI * 2.0; // fallback ambush offset angle (radians)
                // The fallback ring has a radius of 6..12 around the anchor. The extra ±1.2 block
                // shift along the right vector depends on entity id parity, so even and odd ids
                // lean to opposite sides.
                double baseR = 6.0 + mob.m_217043_().m_188500_() * 6.0; // radius 6..12
                Vec3 ring = new Vec3(Math.cos(angle) * baseR, 0, Math.sin(angle) * baseR);
                coverPos = anchorPos.m_82549_(ring).m_82549_(right.m_82490_(((mob.m_19879_() & 1) == 0) ? 1.2 : -1.2));
            }
            // Only snap-to-reachable on fresh acquisition, not subsequent ticks
            coverPos = snapCoverToReachable(coverPos, anchorPos);
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
                        mob.m_7755_().getString(), teamId,
                        (int) fireZone.f_82479_, (int) fireZone.f_82480_, (int) fireZone.f_82481_);
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER ACQUIRED at ({}, {}, {})",
                        mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
            }
            lastLoggedCover = coverPos;
            settledLogged = false;
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
                        mob.m_7755_().getString(), teamId,
                        (int) fireZone.f_82479_, (int) fireZone.f_82480_, (int) fireZone.f_82481_);
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER REUSED at ({}, {}, {})",
                        mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
            }
        }

    // Kick movement toward cover immediately (shared path manager, world border clamp)
    if (coverPos != null) {
      // moveTo is issued only when the world-border helper returns false.
      if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05)) {
        NavLimiter.maybeMoveTo(mob, coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_, 1.05);
      }
    }
    }

    @Override
    public boolean m_8045_() {
    // Stop immediately if downed/reviving
    try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
    try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Performance: during despawn grace or severe throttle, keep movement only; pause directive logic
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (!mob.m_6084_()) return false;

        TeamRole role = TeamManager.getRole(mob.m_20148_());
        if (role == TeamRole.LEADER) return false;

    if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) return false;

    // Stay active as long as fire zone exists; do not require contemporaneous reports
    if (fireZone == null) return false;
    // If our last attacker is not seen by us, interrupt ambush and report
    LivingEntity lastAttacker = mob.m_21188_();
    if (lastAttacker != null && lastAttacker.m_6084_()) {
        if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
      int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
      // Teammates, allies and the leader never trigger the interrupt, even when unseen.
      boolean friendly = (attackerTeam == teamId) || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam)) || lastAttacker == leader;
      if (!friendly) {
        // If the reaction controller refuses, the goal stops here without reporting the attacker
        // or starting a retreat.
        if (!ReactionController.canReactToEnemy(mob, lastAttacker)) return false;
            TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
            TeamSuppressionGoal.clearSuppressionForTeam(teamId);
            ReactionController.resetEnemy(mob);
            mob.m_6710_(null);
            // The phase is set to RETREAT and the goal then returns false. The start method does
            // not reset currentPhase, so the next time this goal starts it resumes in RETREAT
            // toward the old cover.
            currentPhase = GuerrillaPhase.RETREAT;
            retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
            retreatTarget = coverPos;
            // This hide window also blocks restart, because the start check refuses while world
            // time is below softYieldUntilTick.
            if (mob.m_9236_() != null) softYieldUntilTick = mob.m_9236_().m_46467_() + TeamConfig.COMMON.guerrillaHideDuration.get();
            try {
                mob.getPersistentData().m_128379_("tm_ambush_interrupted", true);
            } catch (Throwable ignored) {}
            return false;
      }
        }
    }

  // Brief cooldown after engagement
  if (mob.m_9236_() != null && currentPhase == GuerrillaPhase.AMBUSH && mob.m_9236_().m_46467_() < softYieldUntilTick) return false;

  // Soft-yield: pause the goal if we currently have a valid hostile target or are charging a ranged weapon
  if (mob.m_9236_() != null && currentPhase == GuerrillaPhase.AMBUSH) {
      LivingEntity vt = mob.m_5448_();
      boolean hostileTarget = vt != null && vt.m_6084_() && isValidThreat(vt, teamId);
      boolean charging = mob.m_6117_() && isRangedCombatant();
      if (hostileTarget || charging) {
          long now = mob.m_9236_().m_46467_();
          long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
          // Same rule as at start: extend only after expiry, with a window of
          // guerrillaShootDurationMax ticks.
          if (now >= softYieldUntilTick) {
              softYieldUntilTick = now + dur;
              if (TeamConfig.COMMON.debug.get()) {
                  TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (hold): target/charging detected, yielding until {}", mob.m_7755_().getString(), softYieldUntilTick);
              }
          }
          return false;
      }
  }
    return true;
    }

    @Override
    public void m_8037_() {
        // Without cover no phase logic runs at all.
        if (coverPos == null) return;

        switch (currentPhase) {
            case AMBUSH -> tickAmbushPhase();
            case ATTACK -> tickAttackPhase();
            case RETREAT -> tickRetreatPhase();
        }
    }
    
    private void tickAmbushPhase() {
        long currentTick = mob.m_9236_().m_46467_();
        
        // Only scan for nearby enemies every 10 ticks
        LivingEntity enemy = null;
        // Scans run at most every 10 world ticks. In between, the cached enemy is reused.
        if (currentTick - lastEnemyCheckTick >= 10) {
            enemy = findNearbyEnemy();
            cachedNearbyEnemy = enemy;
            lastEnemyCheckTick = currentTick;
        } else {
            // Reuse cached enemy if still valid
            enemy = cachedNearbyEnemy;
            // The range is compared squared: a detection range of 24 drops cached enemies beyond
            // 576 squared blocks.
            if (enemy != null && (!enemy.m_6084_() || mob.m_20280_(enemy) > 
                    TeamConfig.COMMON.ambushDetectionRange.get() * TeamConfig.COMMON.ambushDetectionRange.get())) {
                cachedNearbyEnemy = null;
                enemy = null;
            }
        }
        
        // Check if recently hurt (retaliate against attacker even if not nearby)
        LivingEntity hurtBy = mob.m_21188_();
        // A live attacker that counts as a threat overrides the scanned or cached enemy, even if
        // it is out of detection range.
        if (hurtBy != null && hurtBy.m_6084_()) {
            int teamId = TeamManager.getTeamId(mob.m_20148_());
            if (isValidThreat(hurtBy, teamId)) {
                enemy = hurtBy;
            }
        }
        
        // Check if vanilla behavior set us a target while we're not actively engaging
        if (enemy == null) {
            LivingEntity vanillaTarget = mob.m_5448_();
            if (vanillaTarget != null && vanillaTarget.m_6084_()) {
                int teamId = TeamManager.getTeamId(mob.m_20148_());
                if (isValidThreat(vanillaTarget, teamId)) {
                    enemy = vanillaTarget;
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH adopting vanilla target {}", mob.m_7755_().getString(), vanillaTarget.m_7755_().getString());
                    }
                }
            }
        }
        
        if (enemy != null) {
            // Reaction gating (especially new enemies)
            if (!ReactionController.canReactToEnemy(mob, enemy)) {
                return; // keep ambushing silently
            }
            // Enemy detected: switch to ATTACK phase
            currentTarget = enemy;
            currentPhase = GuerrillaPhase.ATTACK;
            // Randomize attack duration within configured bounds
            int min = TeamConfig.COMMON.guerrillaShootDurationMin.get();
            int max = TeamConfig.COMMON.guerrillaShootDurationMax.get();
            // If the config is inverted, the burst length collapses to exactly min. Example: min
            // 40, max 80 gives range 41, so the duration is 40..80 inclusive.
            if (max < min) max = min;
            // Math.max keeps the bound passed to the random call at least 1.
            int range = Math.max(1, max - min + 1);
            attackTicksRemaining = min + mob.m_217043_().m_188503_(range);
            engageLostGraceTicksRemaining = TeamConfig.COMMON.guerrillaEngageLostTargetGraceTicks.get();
            // Align vanilla targeting so LookAt/Ranged goals can operate
            mob.m_6710_(currentTarget);
            mob.m_21561_(true);
            // Navigation is stopped only when there is line of sight. A blind mob keeps its
            // current path so it can work its way toward the target.
            boolean hasLos = mob.m_21574_().m_148306_(currentTarget);
            if (hasLos) {
                mob.m_21573_().m_26573_();
            }
            // Short cooldown to prevent immediate re-acquisition mid-combo
            if (mob.m_9236_() != null) softYieldUntilTick = mob.m_9236_().m_46467_() + attackTicksRemaining;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH \u2192 ATTACK: Detected enemy {} at dist {}", 
                    mob.m_7755_().getString(), enemy.m_7755_().getString(), (int)mob.m_20270_(enemy));
                TeamManagementMod.LOGGER.debug("[Guerrilla] {} - ATTACK: {} LoS; {} navigation", 
                    mob.m_7755_().getString(), hasLos ? "has" : "no", hasLos ? "stopping" : "allowing");
                if (mob.m_9236_() != null) {
                    TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD until tick {} ({} ticks)",
                        mob.m_7755_().getString(), softYieldUntilTick, attackTicksRemaining);
                }
            }
        } else {
            // No enemy detected: if we're at cover, minimize jitter and only look toward the fire zone
            boolean atCover = isAtCover();
            if (atCover) {
                ticksInPosition++;
                mob.m_21573_().m_26573_();
                // The look order is fire zone, then the threat seen at start, then the cover
                // itself. The +1.0 aims about one block above the point.
                Vec3 lookPos = fireZone != null ? fireZone : (threatAtStart != null ? threatAtStart.pos : coverPos);
                mob.m_21563_().m_24946_(lookPos.f_82479_, lookPos.f_82480_ + 1.0, lookPos.f_82481_);
                if (TeamConfig.COMMON.debug.get() && !settledLogged && ticksInPosition >= 10) {
                    TeamManagementMod.LOGGER.info("[Guerrilla] {} - SETTLED at cover ({}, {}, {})",
                            mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
                    settledLogged = true;
                }

                // Periodically re-evaluate cover position in case there's better cover now
                ticksSinceLastEval++;
                int reeval = 100; // ~5s
                // ticksSinceLastEval only counts ticks spent settled at cover. The world-time
                // check additionally caps searches at one per 100 ticks.
                if (ticksSinceLastEval >= reeval) {
                    // Throttle re-evaluation to at most once per 100 ticks
                    if (currentTick - lastCoverReevaluationTick >= 100) {
                        reevaluateCover();
                        lastCoverReevaluationTick = currentTick;
                    }
                    ticksSinceLastEval = 0;
                }
            } else {
                ticksInPosition = 0;
                // Leaving cover re-arms the SETTLED log and restarts the settle counter.
                settledLogged = false; // allow a new settle log upon next reach
                // Request movement using shared path manager and clamp inside world border
                if (mob.m_21573_().m_26571_()) {
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05)) {
                        NavLimiter.maybeMoveTo(mob, coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_, 1.05);
                    }
                }
            }
        }
    }
    
    private void tickAttackPhase() {
        // Keep tracking our engage target if it still exists; otherwise adopt a new vanilla target; if none, after a short grace period retreat
        if (currentTarget == null || !currentTarget.m_6084_()) {
            LivingEntity vt = mob.m_5448_();
            if (vt != null && vt.m_6084_() && isValidThreat(vt, TeamManager.getTeamId(mob.m_20148_()))) {
                currentTarget = vt;
            } else {
                // With a grace value of G, retreat begins on the (G+1)th consecutive tick without
                // a target. For G = 3 the counter goes 3→2→1→0 and the fourth tick retreats.
                // Adopting a new target does not refill the grace window.
                if (engageLostGraceTicksRemaining <= 0) {
                    // Target defeated or timed out without any target, begin retreat
                    currentPhase = GuerrillaPhase.RETREAT;
                    retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
                    retreatTarget = coverPos;
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                    attackSubphase = null;
                    peekTargetPos = null;
                    peekStopTick = 0L;
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("[Guerrilla] {} - ATTACK \u2192 RETREAT: Target {} defeated or timeout", 
                            mob.m_7755_().getString(), vt != null ? vt.m_7755_().getString() : (currentTarget != null ? currentTarget.m_7755_().getString() : "unknown"));
                    }
                    return;
                } else {
                    engageLostGraceTicksRemaining--;
                }
            }
        }
        if (currentTarget == null) {
            // Nothing to do this tick; allow grace window if we had a target earlier
            return;
        }

    boolean isRanged = isRangedCombatant();
        // Always face target
        mob.m_21563_().m_24946_(currentTarget.m_20185_(), currentTarget.m_20188_(), currentTarget.m_20189_());
        if (!isRanged) {
            // The mob holds still beyond guerrillaMeleeHoldDistance and charges at speed 1.2
            // inside it. A hold distance of 6 compares against 36.
            double distToEnemy = mob.m_20280_(currentTarget);
            double holdDist = TeamConfig.COMMON.guerrillaMeleeHoldDistance.get();
            if (distToEnemy > holdDist * holdDist) {
                // Hold position, do not pursue yet
                mob.m_21573_().m_26573_();
            } else {
                // Engage
                mob.m_21573_().m_5624_(currentTarget, 1.2);
            }
        } else {
            // For ranged attackers, continue targeting until defeated
            mob.m_6710_(currentTarget);
            mob.m_21561_(true);
        }
        attackTicksRemaining--;
        // The burst ends on its timer even if the target is still alive and in view.
        if (attackTicksRemaining <= 0) {
            // Attack duration expired, begin retreat
            currentPhase = GuerrillaPhase.RETREAT;
            retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
            retreatTarget = coverPos;
            mob.m_6710_(null);
            mob.m_21561_(false);
            attackSubphase = null;
            peekTargetPos = null;
            peekStopTick = 0L;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - ATTACK \u2192 RETREAT: Target {} defeated or timeout", 
                    mob.m_7755_().getString(), currentTarget != null ? currentTarget.m_7755_().getString() : "unknown");
            }
        }
    }
    /**
     * Determine if this mob is a ranged combatant.
     * RangedAttackMob/Pillager, projectile weapons, BOW/CROSSBOW use animations or firearm-like item ids count.
     * If not ranged, it will close and melee.
     */
    private boolean isRangedCombatant() {
        if (mob instanceof RangedAttackMob) return true;
        if (mob instanceof Pillager) return true;
        ItemStack main = mob.m_21205_();
        if (main != null && !main.m_41619_()) {
            if (main.m_41720_() instanceof ProjectileWeaponItem) return true;
            var anim = main.m_41780_();
            if (anim == UseAnim.BOW || anim == UseAnim.CROSSBOW) return true;
            // Fallback common firearm id hints
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(main.m_41720_());
            if (key != null) {
                String p = key.m_135815_().toLowerCase(Locale.ROOT);
                if (p.contains("gun") || p.contains("firearm") || p.contains("rifle") || p.contains("pistol") || p.contains("musket") || p.contains("shotgun")) return true;
            }
        }
        return false;
    }

    private void tickRetreatPhase() {
    // Retreat ends when the timer runs out or the mob is within 2 blocks of the target (4.0
    // squared). Either way the mob returns to AMBUSH.
    if (retreatTicksRemaining <= 0 || (retreatTarget != null && mob.m_20238_(retreatTarget) < 4.0)) {
            if (retreatTarget != null) coverPos = retreatTarget;
            currentPhase = GuerrillaPhase.AMBUSH;
            ticksInPosition = 0;
            currentTarget = null;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - RETREAT \u2192 AMBUSH: Reached new ambush position", 
                    mob.m_7755_().getString());
            }
            return;
        }
        
        if (retreatTarget != null) {
            // Move to retreat position
            double distToRetreat = mob.m_20238_(retreatTarget);
            if (distToRetreat > 4.0) {
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.3)) {
                    NavLimiter.maybeMoveTo(mob, retreatTarget.f_82479_, retreatTarget.f_82480_, retreatTarget.f_82481_, 1.3);
                }
            } else {
                // Reached retreat spot; stop movement
                mob.m_21573_().m_26573_();
            }
            // Progress is logged only when the remaining ticks are a multiple of 20.
            if (TeamConfig.COMMON.debug.get() && (retreatTicksRemaining % 20) == 0) {
                TeamManagementMod.LOGGER.debug("[Guerrilla] {} - RETREATING: Moving to new cover ({} ticks left)", 
                    mob.m_7755_().getString(), retreatTicksRemaining);
            }
        }
        // The timer counts down once per tick while retreating, whether or not the mob is moving.
        retreatTicksRemaining--;
    }
    
    private LivingEntity findNearbyEnemy() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        double range = TeamConfig.COMMON.ambushDetectionRange.get();

        boolean useTickCache = false;
        // Any failure while reading the perf config falls back to the direct world query.
        try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useTickCache = false; }

        // Search for visible hostile entities nearby
        AABB box = mob.m_20191_().m_82400_(range);
        List<LivingEntity> nearbyEntities;
        // The cached list is not filtered by this goal, so the loop below reapplies box, threat
        // and sight checks. The direct query already filters in its predicate, and the loop's
        // cheap checks repeat harmlessly.
        if (useTickCache && (mob.m_9236_() instanceof ServerLevel sl)) {
            nearbyEntities = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), range, 16, 512);
        } else {
            nearbyEntities = mob.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                e -> e != mob && e != leader && e.m_6084_() && isValidThreat(e, teamId) && DetectionUtil.isSeenBy(mob, e)
            );
        }

        if (nearbyEntities.isEmpty()) return null;

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity entity : nearbyEntities) {
            if (entity != null && entity.m_6084_() && entity != mob && entity != leader) {
                // If using tick cache, do a cheap AABB intersection check to avoid expensive LOS for far entries
                if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
                if (!isValidThreat(entity, teamId)) continue;
                if (useTickCache && !DetectionUtil.isSeenBy(mob, entity)) continue;
                double dist = mob.m_20280_(entity);
                if (dist < closestDist) {
                    closest = entity;
                    closestDist = dist;
                }
            }
        }

        return closest;
    }
    
    private void findNewCoverPosition() {
        // Both the threat-based search and the fallback ring are anchored on the leader, so
        // nothing is chosen without one.
        if (leader == null) return;
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        
        // Look for a new threat or use fallback
        TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(teamId);
        if (current != null) {
            // Try to find cover for the latest threat
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            
            Vec3 newCover = CoverFinder.findCoverForTeam(mob, teamId, leader.m_20182_(), fireZone, radius, minH, samples);
            if (newCover != null) {
                // Deterministic lateral offset for retreat cover
                Vec3 threatDir = current.pos.m_82546_(leader.m_20182_());
                if (threatDir.m_82556_() > 0.0001) {
                    threatDir = threatDir.m_82541_();
                    Vec3 right = new Vec3(-threatDir.f_82481_, 0, threatDir.f_82479_).m_82541_();
                    // The seed depends only on entity id and team id, so the same mob always
                    // shifts to the same side by the same amount. Both products are long, so large
                    // ids wrap instead of overflowing int. Example: id 5, team 2 gives 5517576225
                    // + 2027808446 = 7545384671.
                    long seed = (long)mob.m_19879_() * 1103515245L + teamId * 1013904223L;
                    // Bit 0 picks the side. The seed 7545384671 is odd, so the sign is +1.0.
                    double sign = ((seed & 1L) == 0L) ? -1.0 : 1.0;
                    // Bits 1..4 give 0..15, so the offset magnitude ranges from 0.7 to 1.6375
                    // blocks. For 7545384671, (seed >>> 1) & 0xF is 15, so the magnitude is 0.7 +
                    // 15/16 = 1.6375.
                    double mag = 0.7 + (((seed >>> 1) & 0xF) / 16.0);
                    newCover = newCover.m_82549_(right.m_82490_(sign * mag));
                }
                // The retreat target is accepted only if it is more than 8 blocks from the current
                // cover. Otherwise the random 8..16 block ring around the leader below is used.
                if (newCover.m_82554_(coverPos) > 8.0) { // Must be at least 8 blocks away
                    retreatTarget = newCover;
                    return;
                }
            }
        }
        
        // Fallback: Move to a random nearby position around leader
        Vec3 leaderPos = leader.m_20182_();
        double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360); // ambush roam direction
        double distance = 8.0 + mob.m_217043_().m_188500_() * 8.0; // 8-16 blocks
        
        retreatTarget = leaderPos.m_82520_(
            Math.cos(angle) * distance,
            0,
            Math.sin(angle) * distance
        );
    }
    
    /**
     * Periodically re-evaluate cover position while in ambush to improve positioning.
     */
    private void reevaluateCover() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        
        // If we have a fire zone, try to find better cover against it
        if (fireZone != null) {
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.ambushMaxSamples.get();
            
            Vec3 anchorPos = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
            Vec3 newCover = CoverFinder.findCoverForTeam(mob, teamId, anchorPos, fireZone, radius, minH, samples);
            
            if (newCover != null) {
                // Only update if the new cover is significantly different from current position
                double distToNewCover = newCover.m_82554_(coverPos);
                // A new spot closer than 5 blocks is ignored, so small search differences do not
                // make the mob shuffle between nearby covers.
                if (distToNewCover > 5.0) { // At least 5 blocks different
                    coverPos = snapCoverToReachable(newCover, anchorPos);
                    ticksInPosition = 0; // Reset the position timer since we moved
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER UPDATED to ({}, {}, {})", 
                            mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
                    }
                    lastLoggedCover = coverPos;
                    settledLogged = false;
                }
            }
        }
    }
    
    private boolean isAtCover() {
        if (coverPos == null) return false;
        // Ignore small Y deltas (slab/half-block heights) and use 1.5 block radius
        double dx = mob.m_20185_() - coverPos.f_82479_;
        double dz = mob.m_20189_() - coverPos.f_82481_;
        double horiz = dx * dx + dz * dz;
        double dy = Math.abs(mob.m_20186_() - coverPos.f_82480_);
        // The 1.5 block radius is compared squared (2.25). Height differences of up to 2 blocks
        // still count as arrived.
        return horiz <= 2.25 /* 1.5^2 */ && dy <= 2.0;
    }

    // Snap a desired cover point to the nearest pathable node or fall back to a ring point near anchor
    private Vec3 snapCoverToReachable(Vec3 desired, Vec3 anchor) {
        if (desired == null) return null;
        // First, try direct path
        PathNavigation nav = mob.m_21573_();
    Path path = null;
    // When the path budget is exhausted, path stays null and the search falls through to the
    // neighbourhood and then the ring fallback.
    if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
      path = nav.m_26524_(desired.f_82479_, desired.f_82480_, desired.f_82481_, 0);
    }
        // The returned point is where the path ends, which may be short of the desired point. It
        // is centred on the end node's block.
        if (path != null) {
            Node end = path.m_77395_();
            if (end != null) {
                Vec3 snapped = new Vec3(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
                if (TeamConfig.COMMON.debug.get() && desired.m_82557_(snapped) > 1.0) {
                    TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER SNAP to reachable ({}, {}, {}) from ({}, {}, {})",
                            mob.m_7755_().getString(), (int)snapped.f_82479_, (int)snapped.f_82480_, (int)snapped.f_82481_,
                            (int)desired.f_82479_, (int)desired.f_82480_, (int)desired.f_82481_);
                }
                return snapped;
            }
        }
        // Try small neighborhood around desired
        BlockPos base = new BlockPos((int)Math.floor(desired.f_82479_), (int)Math.floor(desired.f_82480_), (int)Math.floor(desired.f_82481_));
        BlockPos best = null;
        // This searches 4 × 5 × 5 = 100 offsets in loop order and returns the first one whose path
        // has an end node. Each try consumes a path attempt.
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = base.m_7918_(dx, dy, dz);
                    Path pth = null;
          if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
            pth = nav.m_26524_(p.m_123341_(), p.m_123342_(), p.m_123343_(), 0);
          }
                    if (pth != null && pth.m_77395_() != null) {
                        best = new BlockPos(pth.m_77395_().f_77271_, pth.m_77395_().f_77272_, pth.m_77395_().f_77273_);
                        Vec3 snapped = new Vec3(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER NEARBY reachable at ({}, {}, {})",
                                    mob.m_7755_().getString(), (int)snapped.f_82479_, (int)snapped.f_82480_, (int)snapped.f_82481_);
                        }
                        return snapped;
                    }
                }
            }
        }
        // Fallback: ring near anchor (6..12 away)
        if (anchor != null) {
            double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360);
            double distance = 6.0 + mob.m_217043_().m_188500_() * 6.0;
            Vec3 fallback = anchor.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER FALLBACK near anchor to ({}, {}, {})",
                        mob.m_7755_().getString(), (int)fallback.f_82479_, (int)fallback.f_82480_, (int)fallback.f_82481_);
            }
            return fallback;
        }
        return desired;
    }
    
    private boolean isValidThreat(LivingEntity entity, int teamId) {
    // Never target bleeding players when reviving is enabled, regardless of team configuration.
      if (entity instanceof Player p
        && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(p)) {
      return false;
    }
    int targetTeam = TeamManager.getTeamId(entity.m_20148_());

    // Don't target teammates
    if (targetTeam == teamId) return false;
    // Don't target allied teams unless a secret-hostile override is set
    if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam) && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
        // Respect the setting to prevent targeting non-team/passive entities when enabled
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Guerrilla] {} ignoring non-team entity {} (prevent_passive_targeting=true)", mob.m_7755_().getString(), entity.m_7755_().getString());
            }
            return false;
        }
        return true;
    }
    
    @Override
    public void m_8041_() {
    // If order is no longer AMBUSH, clear state
    int teamId = TeamManager.getTeamId(mob.m_20148_());
    // State is cleared only when the team order has changed. A stop for any other reason keeps
    // cover, phase and soft-yield for the next start.
    boolean orderStillAmbush = TeamOrders.getOrder(teamId) == TeamOrders.Order.AMBUSH;
    if (!orderStillAmbush) {
      mob.m_21573_().m_26573_();
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH STOP (team={}) clearing fireZone", mob.m_7755_().getString(), teamId);
            }
            coverPos = null;
            threatAtStart = null;
            leader = null;
            ticksInPosition = 0;
            ticksSinceLastEval = 0;
            currentPhase = GuerrillaPhase.AMBUSH;
            currentTarget = null;
            attackTicksRemaining = 0;
            retreatTicksRemaining = 0;
            retreatTarget = null;
            // This clears suppression for the whole team, not only this mob.
            TeamSuppressionGoal.clearSuppressionForTeam(teamId);
            fireZone = null;
            coverAnchorFireZone = null;
            lastLoggedCover = null;
            settledLogged = false;
            softYieldUntilTick = 0L;
        }
    }
}
