package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.mixin.ArmorStandAccessor;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Suppression goal with armor stand targeting system:
 * - Mobs stay in place (lock position)
 * - Look at armor stands around fire zone
 * - Shoot at armor stands (maintain aggro)
 * - Completely independent from formation positioning
 */
public class TeamSuppressionGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedAttackMob; // Cached ranged mob reference
    private LivingEntity leader;
    private LivingEntity target;
    private Vec3 fireZone;
    private boolean activationLogged = false;
    private int suppressionCooldownTicks = 0;
    
    // Soft-yield stop behavior (preserve target/aggro)
    private boolean softYieldStop = false;

    // Stagger/Wave suppression timing
    private long suppressionStartGameTime; // Game tick when suppression started
    private int waveGroup; // 0 or 1 - determines which group this mob belongs to
    private boolean restingWave;
    private long lastWaveSlot = Long.MIN_VALUE;

    // Real enemy detection optimization
    private int visibleEnemyScanCooldown = 0;
    private LivingEntity cachedVisibleEnemy = null;

    // Suppression malice emission around fire zone
    private long lastMaliceAddTick = -1L;
    
    // Map of team ID to spawned suppression targets
    private static final Map<Integer, List<LivingEntity>> TEAM_SUPPRESSION_TARGETS = new ConcurrentHashMap<>();
    // Map of team ID to fire zone position
    private static final Map<Integer, Vec3> TEAM_FIRE_ZONES = new ConcurrentHashMap<>();

    // Track known suppression ArmorStand UUIDs
    private static final Set<UUID> TM_SUPPRESSION_STANDS = ConcurrentHashMap.newKeySet();

    // Periodic scan guard to find orphaned suppression ArmorStands (not in registry)
    private static final Map<ResourceKey<Level>, Long> TM_LAST_ORPHAN_SCAN_TICK = new ConcurrentHashMap<>();

    // Configuration
    private static final int SUPPRESSION_STAND_COUNT = 12;
    private static final double SUPPRESSION_SPREAD_RADIUS = 4.0; // Spread within 4 blocks of fire zone
    private static final double SUPPRESSION_MIN_SPACING = 2.0;
    public static final int SUPPRESSION_TEAM_ID = Integer.MIN_VALUE; // Reserved out-of-range ID for suppression targets
    private static final double MAX_SUPPRESSION_RANGE = 64.0;

    // Wave system configuration
    private static final int WAVE_INITIAL_DELAY_TICKS = 20; // 1 second initial delay before wave system starts
    private static final int WAVE_HOLD_TICKS = 100; // Base 100 ticks per wave (~5 seconds)
    private static final int PEEK_STOP_MARGIN_TICKS = 10; // Leave margin before next wave turn starts
    private static final int PEEK_LEAD_TICKS = 15;

    public TeamSuppressionGoal(Mob mob) {
        this.mob = mob;
        // Cache RangedAttackMob reference at construction
        if (mob instanceof RangedAttackMob ram) {
            this.rangedAttackMob = ram;
        } else {
            this.rangedAttackMob = null;
            // Log if a non-ranged mob tries to use this goal
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Mob {} does not implement RangedAttackMob - suppression goal will not function",
                    mob.m_7755_().getString());
            }
        }
        this.m_7021_(EnumSet.noneOf(Flag.class)); // No conflicts - completely independent
    }

    /**
     * Decides whether the goal may start. Every cheap or blocking check runs before the leader and
     * fire-zone lookups. Any failure in the downed, offscreen or revival-lock helpers is
     * swallowed, and that check is then treated as passed.
     */
    @Override
	public boolean m_8036_() {
		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.debug("[Suppression] {} - Checking if can use suppression goal", mob.m_7755_().getString());
		}
		// Offscreen AI throttling can disable directive goals.
		try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
		// Revival lock or downed state must disable suppression goals
		try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
		// A mob carrying this tag is being revived and must not start suppressing, even when the
		// downed system is off.
		try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        
        // Tick down suppression cooldown (no permanent blacklist)
        if (suppressionCooldownTicks > 0) {
            // The cooldown only counts down when this check is polled, so a value of 80 means 80
            // polls. While it is above zero the goal refuses to start without doing any other
            // check.
            suppressionCooldownTicks--;
            return false;
        }
        
        // Must be a ranged mob
        if (rangedAttackMob == null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: Not a ranged mob", mob.m_7755_().getString());
            }
            return false;
        }

        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Team ids of 0 or below never suppress. This also keeps SUPPRESSION_TEAM_ID and the
        // negative ids given to the stands from ever matching a suppressor's own team.
        if (teamId <= 0) return false;
        // Leader must keep combat target priority; lower-priority goals must not take over.
		try {
			// A leader that already has a real, living threat as its target or last attacker keeps
			// it. Suppression stands do not count as such a threat.
			if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
				LivingEntity cur = mob.m_5448_();
				if (cur != null && cur.m_6084_() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					return false;
				}
				LivingEntity lastAttacker = mob.m_21188_();
				if (lastAttacker != null && lastAttacker.m_6084_() && !isSuppressionTarget(lastAttacker) && isValidThreat(lastAttacker, teamId)) {
					return false;
				}
			}
		} catch (Throwable ignored) {}

        
        // Check if team has suppression order
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        // The order must be SUPPRESSION right now. A fire zone left registered from an earlier
        // order is not enough on its own.
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.SUPPRESSION) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: Wrong order: {} (need SUPPRESSION)", mob.m_7755_().getString(), order);
            }
            return false;
        }
        
        // Check reaction delay
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.SUPPRESSION)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - DELAYING reaction to suppression order (reaction window)", mob.m_7755_().getString());
            }
            return false;
        }
        
        // The leader is cached here and used later to reject the leader as an enemy and to stop
        // when the leader dies or changes team.
        leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: No valid leader", mob.m_7755_().getString());
            }
            return false;
        }
        
        // Check if fire zone is set
        Vec3 zone = TEAM_FIRE_ZONES.get(teamId);
        // A team with the order but no registered zone cannot start. The zone only exists after
        // spawnSuppressionTargets or setFireZoneForTeam, and it is removed again whenever the
        // stands are cleared.
        if (zone == null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: No fire zone registered for team {}",
                    mob.m_7755_().getString(), teamId);
            }
            return false;
        }

        // SUCCESS!
        if (!activationLogged) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Suppression] {} - ACTIVATED! Fire zone at {}",
                    mob.m_7755_().getString(), zone);
            }
            activationLogged = true;
        }

        return true;
    }

    /**
     * Runs when the goal starts. fireZone is read only here, so a moved zone is picked up only
     * after the goal stops and starts again.
     */
    @Override
    public void m_8056_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());

        // Get fire zone position from registered data
        fireZone = TEAM_FIRE_ZONES.get(teamId);
        // Record suppression start time
        suppressionStartGameTime = mob.m_9236_().m_46467_();

        // Assign wave group based on entity ID (deterministic split)
        waveGroup = mob.m_19879_() & 1; // 0 or 1
        // Resets all per-run state. A goal that was stopped and restarted must not inherit an old
        // wave slot, a cached enemy or a malice timestamp.
        softYieldStop = false;
        restingWave = false;
        lastWaveSlot = Long.MIN_VALUE;
        visibleEnemyScanCooldown = 0;
        cachedVisibleEnemy = null;
        lastMaliceAddTick = -1L;

        // CRITICAL - DO NOT CLEAR ARMOR STANDS WHEN GOAL STARTS
        // Goal start just selects the target from already-spawned stands

        // Clear any existing target and set look direction immediately
        mob.m_6710_(null);

        // INSTANT LOOK: Set rotations immediately for perfect orientation
        if (fireZone != null) {
            // The mob is snapped to face the zone in one tick so it does not spend the first
            // seconds turning. Yaw uses atan2(dz, dx) minus 90 degrees, so a zone straight along
            // +Z gives atan2(1, 0) = 90 and a yaw of 0.
            double dx = fireZone.f_82479_ - mob.m_20185_();
            double dz = fireZone.f_82481_ - mob.m_20189_();
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;

            // The aim point is 1.5 blocks above the zone, roughly where the spawned stands sit.
            // The pitch sign is flipped so that a point above the eyes gives a negative pitch.
            double dy = (fireZone.f_82480_ + 1.5) - mob.m_20188_();
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            float pitch = (float) -(Math.atan2(dy, horizontalDist) * (180.0 / Math.PI));

            // Directly set rotations for instant aim
            mob.m_146922_(yaw);
            mob.m_146926_(pitch);
            mob.m_5618_(yaw);
            mob.m_5616_(yaw);
        }
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[Suppression] {} - STARTED: Fire zone at {} (CLEARED ALL TARGETS + instant orient UP)",
                mob.m_7755_().getString(), fireZone);
        }
    }

    /**
     * Decides whether the goal keeps running. It is also where the wave slot and resting state are
     * worked out, so that tick only reads restingWave.
     */
    @Override
    public boolean m_8045_() {

		// Stop immediately when downed or under revival lock
		try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
		// Offscreen AI throttling can disable directive goals.
		try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
		int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);

		// Revival lock must disable suppression goals (redundant safety)
		try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

		
        // CRITICAL CHECK - Detect if fire zone has moved significantly
        Vec3 zone = TEAM_FIRE_ZONES.get(teamId);
        // If the team's zone has moved more than 5 blocks from the copy taken at start, the goal
        // stops so that a restart re-reads and re-aims at the new zone. Smaller moves are ignored.
        if (zone != null && fireZone != null) {
            double fireZoneDistChange = fireZone.m_82554_(zone);
            if (fireZoneDistChange > 5.0) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.warn("[Suppression] {} - Fire zone MOVED by {} blocks - RESTARTING goal",
                        mob.m_7755_().getString(), String.format("%.1f", fireZoneDistChange));
                }
                return false; // Stop this goal, let it restart with new zone
            }
        }
		// If leader has a high-priority target, stop suppression (soft yield, keep target).
		try {
			// The leader yields without losing its real target. softYieldStop tells the stop
			// handler to leave the target and aggression in place.
			if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
				LivingEntity cur = mob.m_5448_();
				if (cur != null && cur.m_6084_() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					softYieldStop = true;
					return false;
				}
			}
		} catch (Throwable ignored) {}

        // Attacked by an UNSEEN enemy (ambush): report threat, clear suppression and back off
        LivingEntity lastAttacker = mob.m_21188_();
        // Only an attacker the mob cannot see triggers the ambush path. A visible attacker is
        // handled by tick, which switches the target to it.
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            // Check if attacker is seen or not
            boolean seen = DetectionUtil.isSeenBy(mob, lastAttacker);

            if (!seen) {
                // ===== UNSEEN ATTACKER = AMBUSH! =====
                int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
                // An attacker counts as hostile when it is not on this team, is either unteamed or
                // not allied, and is not the leader.
                boolean isHostile = attackerTeam != teamId &&
                                   (attackerTeam == 0 || !AllianceManager.isAllied(teamId, attackerTeam)) &&
                                   lastAttacker != leader;

                if (isHostile) {
					// Response delay: stop suppressing while the reaction window is still open
					if (!ReactionController.canReactToEnemy(mob, lastAttacker)) {
						return false;
					}

                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.debug("[Suppression] {} - YIELDING to flee: Attacked by unseen enemy {} (allowing flee goal + team coordination)",
                            mob.m_7755_().getString(), lastAttacker.m_7755_().getString());
                    }
					// The threat is reported before the stands are cleared so the team still gets
					// the attacker's position.
					TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
					// This removes the stands and the fire zone for the whole team, so every
					// member fails the start check until new stands are spawned.
					clearSuppressionForTeam(teamId);
					ReactionController.resetEnemy(mob);
					mob.m_6710_(null);
					try {
						mob.getPersistentData().m_128379_("tm_suppression_interrupted", true);
					} catch (Throwable ignored) {
					}
					// 80 polls of the start check must pass before this mob can suppress again,
					// which keeps it from re-entering suppression while under fire.
					suppressionCooldownTicks = 80;
					return false;
				}
            }
        }
		// Critical HP -> interrupt suppression so flee/revive routines can kick in quickly.
		{
			// The positive max-health guard avoids dividing by zero. The interrupt fires at 25% or
			// less, for example 5 of 20 health.
			float maxHp = mob.m_21233_();
			if (maxHp > 0.0f) {
				float hpRatio = mob.m_21223_() / maxHp;
				// On low health the goal stops and sets the same cooldown as an ambush. The
				// attacker, if alive, is reported, but the stands are left in place for the rest
				// of the team.
				if (hpRatio <= 0.25f) {
					if (lastAttacker != null && lastAttacker.m_6084_()) {
						TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
					}
					suppressionCooldownTicks = 80;
					return false;
				}
			}
		}


        // The order check comes after the ambush and health checks, so those reports still happen
        // on the tick the order changes.
        if (currentOrder != TeamOrders.Order.SUPPRESSION) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Order changed to {}",
                    mob.m_7755_().getString(), currentOrder);
            }
            return false;
        }

        // CRITICAL: Ensure leader is still valid
        if (leader != null && (!leader.m_6084_() || TeamManager.getTeamId(leader.m_20148_()) != teamId)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Leader invalid", mob.m_7755_().getString());
            }
            return false;
        }

        // CRITICAL - Ensure mob still has ranged weapon
        if (rangedAttackMob == null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Suppression] {} - STOPPING: Lost ranged attack capability", mob.m_7755_().getString());
            }
            return false;
        }

        // ===== Wave/Granular Suppression Timing =====
		long now = mob.m_9236_().m_46467_();
		int cfgDelay = TeamConfig.COMMON.suppressionWaveInitialDelay.get();
		int cfgHold = TeamConfig.COMMON.suppressionWaveHold.get();
		int cfgPeekStopMargin = TeamConfig.COMMON.suppressionPeekStopMargin.get();

		// Example: the goal starts at tick 1000 with a delay of 20 and a hold of 100. Phase is 0
		// at tick 1020 and both waves fire until then. Ticks 1020 to 1119 are slot 0, ticks 1120
		// to 1219 are slot 1, and so on. A hold of 0 or less turns waves off.
		long phase = now - (suppressionStartGameTime + cfgDelay);
		if (phase >= 0 && cfgHold > 0) {
			long slot = phase / cfgHold;
			int activeWave = (int) (slot % 2);

			// The group whose parity equals the slot's parity rests, so in slot 0 the mobs with
			// even entity ids rest and the odd ones fire.
			restingWave = (waveGroup == activeWave);
			if (restingWave) {
				// The cover move runs once per resting slot, not every tick, because lastWaveSlot
				// is updated below.
				if (lastWaveSlot != slot) {
					// Move toward cover (CoverFinder) during the resting wave
					try {
						if (fireZone != null) {
							Vec3 hide = CoverFinder.findCover(
								mob, mob.m_20182_(), fireZone, 12.0, 2, 32);
							if (hide != null) {
								BlockPos hb = new BlockPos((int) Math.floor(hide.f_82479_), (int) Math.floor(hide.f_82480_), (int) Math.floor(hide.f_82481_));
								boolean ok = false;
								// Path attempts go through a shared per-level budget. The move is
								// issued only if a path to the cover block was actually found.
								if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
									ok = mob.m_21573_().m_7864_(hb, 0) != null;
								}
								if (ok) {
									NavLimiter.maybeMoveTo(mob, hide.f_82479_, hide.f_82480_, hide.f_82481_, 1.0);
								}
							}
							// Record when the peek window ends
							long peekUntil = now + Math.max(20, cfgHold - cfgPeekStopMargin);
							// The peek window is the hold minus the stop margin, but at least 20
							// ticks. A hold of 100 with a margin of 10 gives now + 90, while a
							// hold of 25 with a margin of 10 is clamped from 15 up to 20.
							mob.getPersistentData().m_128356_("TM_SuppressPeekUntil", peekUntil);
							try { SuppressionPeekCache.set(mob, peekUntil); } catch (Throwable ignored) {}
						}
					} catch (Throwable ignored) {}
					if (TeamConfig.COMMON.debug.get()) {
						TeamManagementMod.LOGGER.info("[Suppression] {} - SOFT-YIELD wave hold for {} ticks (wave {})", mob.m_7755_().getString(), cfgHold, waveGroup);
					}
				}
			} else {
				// A firing slot cancels any pending soft-yield left over from an earlier leader
				// check.
				softYieldStop = false;
			}
			// This is recorded on every call in the wave phase, so the cover logic sees each new
			// slot exactly once.
			lastWaveSlot = slot;
		} else {
			restingWave = false;
		}


        return true;
    }

    /**
     * The per-tick loop, in priority order: emit malice, engage a real attacker, engage a visible
     * enemy, drop stale stands, aim, lock position, then fire at stands.
     */
    @Override
    public void m_8037_() {
        if (rangedAttackMob == null) return;

        // Wave state is calculated in m_8045_() for determinism

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        
        // No strafing - mobs stay in place

		// Emit suppression malice around the fire zone.
		// Uses a synthetic UUID derived from teamId (low bits).
		if (fireZone != null && TeamConfig.COMMON.enableMalice.get()) {
			long now = mob.m_9236_().m_46467_();
			// Malice is refreshed at most every 10 ticks and each entry expires 40 ticks later, so
			// one late refresh does not leave the zone uncovered. Every member of a team uses the
			// same UUID(0, teamId).
			if (lastMaliceAddTick < 0 || now - lastMaliceAddTick >= 10L) {
				lastMaliceAddTick = now;
				double weight = TeamConfig.COMMON.maliceEnemyWeight.get() * 2.5;
				double radius = TeamConfig.COMMON.maliceEnemyRadius.get() * 1.5;
				long expiresAt = now + 40L;
				MaliceHeatmap.add(mob.m_9236_(), new UUID(0L, teamId), fireZone.f_82479_, fireZone.f_82480_, fireZone.f_82481_, weight, radius, expiresAt);
			}
		}

		// If we were attacked by a valid threat, switch to engage that entity.
		LivingEntity lastAttackerNow = mob.m_21188_();
        // Being hit by a valid threat takes priority over stands. If the reaction delay is still
        // open, the whole tick returns early and no aim or fire happens that tick.
        if (lastAttackerNow != null && lastAttackerNow.m_6084_() && isValidThreat(lastAttackerNow, teamId)) {

			// Check reaction delay
			if (!ReactionController.canReactToEnemy(mob, lastAttackerNow)) {
				// Will respond after delay - continue suppression for now
				return;
			}

			// Navigation is stopped before retargeting so the mob does not keep walking a cover
			// path while it engages.
			mob.m_21573_().m_26573_();
            mob.m_6710_(lastAttackerNow);
            mob.m_6703_(lastAttackerNow);
            mob.m_21561_(true);
			TeamOrders.reportThreat(teamId, lastAttackerNow.m_20182_(), lastAttackerNow.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttackerNow.m_20148_());
            return;
        }

        // Visible enemies come second, after a real attacker, and before any stand is chosen.
        LivingEntity enemy = findVisibleEnemy();
        if (enemy != null) {

			// Check reaction delay for visible enemy
			if (!ReactionController.canReactToEnemy(mob, enemy)) {
				// Will respond after delay - continue suppression for now
				return;
			}

			mob.m_6710_(enemy);
            mob.m_6703_(enemy);
            mob.m_21561_(true);
			TeamOrders.reportThreat(teamId, enemy.m_20182_(), enemy.m_7755_().getString(), mob.m_9236_().m_46467_(), enemy.m_20148_());
            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 20 == 0) {
                TeamManagementMod.LOGGER.warn("[Suppression] \u2605\u2605\u2605 {} PRIORITY TARGET: {} at {}m - ENGAGING!",
                    mob.m_7755_().getString(), enemy.m_7755_().getString(), String.format("%.1f", mob.m_20270_(enemy)));
            }
            return;
        }
        
        // Check if current target is a stale armor stand (moved from fire zone)
        // If armor stand is far from current fire zone, CLEAR IT immediately!
        LivingEntity currentTarget = mob.m_5448_();
        // A stand more than 8 blocks from the current zone belongs to an old zone. Freshly spawned
        // stands sit at most about 4.2 blocks from the zone, so this limit leaves plenty of
        // margin.
        if (currentTarget != null && currentTarget.m_6084_() && isSuppressionTarget(currentTarget)) {
            if (fireZone != null) {
                double distToFireZone = currentTarget.m_20182_().m_82554_(fireZone);
                if (distToFireZone > 8.0) { // Beyond 8 blocks from fire zone = stale
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.warn("[Suppression] {} - STALE armor stand detected in tick() ({}m from fire zone) - CLEARING",
                            mob.m_7755_().getString(), String.format("%.1f", distToFireZone));
                    }
                    mob.m_6710_(null); // CLEAR the stale target
                    currentTarget = null;
                }
            }
        }

        // ===== No Strafing: Stand still and face armor stand =====
        // Look at current target for better accuracy
        Vec3 lookTarget = null;
        // The aim point is 0.9 above the target's position. With no target it is the first live
        // stand in list order, then the zone plus 1.5 if no stand is alive.
        if (currentTarget != null && currentTarget.m_6084_()) {
            // Already have target (maintain aim)
            lookTarget = currentTarget.m_20182_().m_82520_(0, 0.9, 0); // Aim at center mass
        } else {
            // Need new target - look at first alive suppression target
            List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
            if (targets != null && !targets.isEmpty()) {
                // Find first alive suppression target as look direction
                for (LivingEntity stand : targets) {
                    if (stand != null && stand.m_6084_()) {
                        lookTarget = stand.m_20182_().m_82520_(0, 0.9, 0); // Aim at center mass
                        break;
                    }
                }
            }
            // Fallback: aim at fire zone itself if no targets
            if (lookTarget == null && fireZone != null) {
                lookTarget = new Vec3(fireZone.f_82479_, fireZone.f_82480_ + 1.5, fireZone.f_82481_);
            }
        }

        // Rotate smoothly toward target for better accuracy
        if (lookTarget != null) {
            // Set look direction (aggressive - they're suppressing!)
            mob.m_21563_().m_24950_(lookTarget.f_82479_, lookTarget.f_82480_, lookTarget.f_82481_, 30.0f, 30.0f);

            // Also manually rotate body to face target for better accuracy
            double dx = lookTarget.f_82479_ - mob.m_20185_();
            double dy = lookTarget.f_82480_ - mob.m_20188_();
            double dz = lookTarget.f_82481_ - mob.m_20189_();
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            float targetYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            float targetPitch = (float) -(Math.atan2(dy, horizontalDist) * (180.0 / Math.PI));

            // Smooth rotation toward target (faster than normal look control for accuracy)
            float currentYaw = mob.m_146908_();
            float currentPitch = mob.m_146909_();

            float yawDiff = Mth.m_14177_(targetYaw - currentYaw);
            float pitchDiff = Mth.m_14177_(targetPitch - currentPitch);

            // Move 30% of the way toward target each tick for smooth but fast aim (faster for crossbow!)
            float rotationSpeed = mob.m_21205_().m_41720_().toString().contains("crossbow") ? 0.6f : 0.3f;
            // Each tick closes a fixed share of the yaw and pitch gap: 30%, or 60% when the held
            // item's id contains "crossbow". After 5 ticks about 17% of the gap remains at 0.3,
            // and about 1% at 0.6.
            mob.m_146922_(currentYaw + yawDiff * rotationSpeed);
            mob.m_146926_(currentPitch + pitchDiff * rotationSpeed);

            // Update head and body rotation to match
            mob.m_5616_(mob.m_146908_());
            mob.m_5618_(mob.m_146908_());

            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 20 == 0 && (Math.abs(yawDiff) > 5.0f || Math.abs(pitchDiff) > 5.0f)) {
                TeamManagementMod.LOGGER.info("[Suppression] {} - Rotating toward target: Yaw diff={}, Pitch diff={}",
                    mob.m_7755_().getString(),
                    String.format("%.1f\u00b0", yawDiff),
                    String.format("%.1f\u00b0", pitchDiff));
            }
        }

		// Keep mobs locked in place for stable shooting.
		// BUT: allow movement when there is a recent threat or a live combat target.
		boolean hasRecentThreat = false;
		TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
		if (threat != null) {
			long currentTime = mob.m_9236_().m_46467_();
			hasRecentThreat = (currentTime - threat.time) < 200L;
		}
		LivingEntity curTgtForLock = mob.m_5448_();
		boolean hasCombatTarget = curTgtForLock != null && curTgtForLock.m_6084_();
		// The mob is held in place only when there has been no team threat in the last 200 ticks
		// and it has no live target. Vertical velocity is kept so gravity still applies.
		if (!hasRecentThreat && !hasCombatTarget) {
			mob.m_21573_().m_26573_();
			mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
		}

        if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 60 == 0) {
            TeamManagementMod.LOGGER.info("[Suppression] {} - Locked in place (no movement)",
                mob.m_7755_().getString());
        }
        
        if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
            List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
            if (targets != null) {
                long aliveCount = targets.stream().filter(t -> t != null && t.m_6084_()).count();
                TeamManagementMod.LOGGER.debug("[Suppression] {} - Team {} has {} armor stand targets ({} alive)",
                    mob.m_7755_().getString(), teamId, targets.size(), aliveCount);
            } else {
                TeamManagementMod.LOGGER.debug("[Suppression] {} - Team {} has NO armor stand targets in registry",
                    mob.m_7755_().getString(), teamId);
            }
        }

        // Find and attack suppression target
        performSuppressiveFire();
    }
    
    /**
     * Check if entity is a suppression target (armor stand spawned for suppression)
     */
    private boolean isSuppressionTarget(LivingEntity entity) {
        // Null is treated as not a suppression target. Everything else is decided by the shared
        // dummy marker, not by entity type or team id.
        if (entity == null) {
            return false;
        }

        // Delegate to centralized detection
        return SuppressionDummyUtil.isSuppressionDummy(entity);
    }

    /**
     * Perform suppressive fire at armor stand targets - CONTINUOUS FIRE with staggered wave system
     */
    private void performSuppressiveFire() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());

        // Check if mob is in resting wave (pause suppression)
        if (restingWave) {
            // Resting wave can fight back current enemy first (ambush/threat), but no new search/seek.
            LivingEntity existing = mob.m_5448_();
            // While resting, a real living enemy is kept and fought, but a stand target is dropped
            // and no new stand is picked.
            if (existing != null && existing.m_6084_() && !(existing instanceof ArmorStand) && !isSuppressionTarget(existing)) {
                mob.m_21561_(true);
                return;
            }
            mob.m_6710_(null);
            return;
        }

        // If a non-suppression enemy is still alive (e.g., unseen attacker), keep engaging it.
        {
            LivingEntity existing = mob.m_5448_();
            // Outside rest, a real enemy also outranks stands, so an ambusher stays engaged until
            // it dies or changes.
            if (existing != null && existing.m_6084_() && !(existing instanceof ArmorStand) && !isSuppressionTarget(existing)) {
                // Keep hostile and continue; don't switch to armor stand targeting.
                mob.m_21561_(true);
                return;
            }
        }


        List<LivingEntity> suppressionTargets = TEAM_SUPPRESSION_TARGETS.get(teamId);
        LivingEntity suppressionTarget = findBestSuppressionTarget(suppressionTargets);

        // Stands are validated twice, here and when filtering, because a stand can drift or be
        // replaced between the filter and this tick.
        if (suppressionTarget != null && suppressionTarget.m_6084_()) {
            // CRITICAL: Validate target is still near fire zone
            if (fireZone != null) {
                double distToFireZone = suppressionTarget.m_20182_().m_82554_(fireZone);
                if (distToFireZone > 8.0) {
                    // Armor stand has moved away from fire zone - it's stale!
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.warn("[Suppression] {} - Armor stand is {} blocks from fire zone - STALE TARGET, SKIPPING",
                            mob.m_7755_().getString(), String.format("%.1f", distToFireZone));
                    }
                    mob.m_6710_(null); // CLEAR stale target
                    return; // Skip this tick, will re-acquire new target next tick
                }
            }

            // Check distance
            double distance = mob.m_20270_(suppressionTarget);
            // Range is checked against the configured maximum on every tick. A stand out of range
            // clears the target rather than keeping it.
            double cfgMaxRange = TeamConfig.COMMON.suppressionMaxRange.get();
            if (distance > cfgMaxRange) {
                // Target too far, don't shoot
                if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                    TeamManagementMod.LOGGER.debug("[Suppression] {} - Armor stand too far ({}), not targeting",
                        mob.m_7755_().getString(), String.format("%.1f", distance));
                }
                mob.m_6710_(null);
                return;
            }

            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                int standTeam = TeamManager.getTeamId(suppressionTarget.m_20148_());
                TeamManagementMod.LOGGER.info("[Suppression] {} (team {}) - Targeting armor stand (team {}) at distance {}",
                    mob.m_7755_().getString(), teamId, standTeam, String.format("%.1f", distance));
            }

            // CONTINUOUS FIRE: Always target and shoot at the closest armor stand
            LivingEntity oldTarget = mob.m_5448_();
            mob.m_6710_(suppressionTarget);
            mob.m_21561_(true);

            // Stay still for accuracy (no strafing)
            mob.m_21573_().m_26573_();
            // The mob stands still while firing at stands. Only horizontal velocity is zeroed.
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);

            if (oldTarget != suppressionTarget) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.warn("[Suppression] \u2605\u2605\u2605 {} SWITCHING TARGET: {} -> armor stand at {}",
                        mob.m_7755_().getString(),
                        oldTarget != null ? oldTarget.m_7755_().getString() : "NULL",
                        String.format("%.1fm", distance));
                }
            } else if (mob.f_19797_ % 40 == 0 && TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Suppression] \u2605 {} maintaining target: armor stand at {}",
                    mob.m_7755_().getString(), String.format("%.1fm", distance));
            }
        } else {
            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.warn("[Suppression] {} - NO TARGETS AVAILABLE (suppressionTarget was null or dead)",
                    mob.m_7755_().getString());
            }
            mob.m_6710_(null);
        }
    }

    /**
     * Find the best (closest) suppression target
     */
    private LivingEntity findBestSuppressionTarget(List<LivingEntity> targets) {
        // Returns null for a missing or empty list, or when every entry is dead, null or more than
        // 8 blocks from the zone.
        if (targets == null || targets.isEmpty()) {
            return null;
        }

        // Filter to alive targets
        // CRITICAL: Also validate each target is still near fire zone
        List<LivingEntity> validTargets = new ArrayList<>();
        int staleCount = 0;

        for (LivingEntity target : targets) {
            if (target != null && target.m_6084_()) {
                // Check if target is still near fire zone
                if (fireZone != null) {
                    double distToFireZone = target.m_20182_().m_82554_(fireZone);
                    if (distToFireZone > 8.0) { // Beyond 8 blocks from fire zone = stale
                        staleCount++;
                        continue; // Skip stale targets
                    }
                }
                validTargets.add(target);
            }
        }

        if (validTargets.isEmpty()) {
            return null;
        }

        // Return closest valid target
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity target : validTargets) {
            // Distances are compared squared, which keeps the same order without a square root. On
            // a tie the earlier list entry wins.
            double dist = mob.m_20280_(target);
            if (dist < closestDist) {
                closestDist = dist;
                closest = target;
            }
        }

        return closest;
    }

    /**
     * Find ONLY VISIBLE enemy players or monsters near fire zone or near this mob (NOT armor stands)
     * CRITICAL: Mobs must SEE targets before engaging - no x-ray vision!
     */
    private LivingEntity findVisibleEnemy() {
        // Returns null when there is no fire zone. Unlike a fresh scan, the cached enemy is
        // rechecked only for being alive and visible; team and distance filters are not run again.
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (fireZone == null) return null;
        // Fast path: if we already have a cached visible enemy, keep it while it's valid and still visible.
        if (cachedVisibleEnemy != null) {
            // If any detection call fails, the cache is dropped and the code falls through to the
            // normal scan path.
            try {
                if (!cachedVisibleEnemy.m_6084_()) {
                    cachedVisibleEnemy = null;
                } else {
                    boolean fovOk;
                    if (cachedVisibleEnemy instanceof Player pl) {
                        fovOk = DetectionUtil.canDetectPlayer(mob, pl) && DetectionUtil.isTargetInFov(mob, pl);
                    } else if (cachedVisibleEnemy instanceof Mob m) {
                        fovOk = DetectionUtil.canDetectMob(mob, m) && DetectionUtil.isTargetInFov(mob, m);
                    } else {
                        fovOk = DetectionUtil.isTargetInFov(mob, cachedVisibleEnemy);
                    }

                    if (fovOk || mob.m_142582_(cachedVisibleEnemy)) {
                        return cachedVisibleEnemy;
                    }
                }
            } catch (Throwable ignored) {
                cachedVisibleEnemy = null;
            }
        }

        // Only do the expensive scan occasionally (and not by every suppressor every tick).
        if (visibleEnemyScanCooldown > 0) {
            // When nothing is cached, a full scan runs on every 4th call, since the cooldown is
            // reset to 3.
            visibleEnemyScanCooldown--;
            return null;
        }
        visibleEnemyScanCooldown = 3;

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        double searchRadius = 32.0;
        double mobX = mob.m_20185_();
        double mobY = mob.m_20186_();
        double mobZ = mob.m_20189_();
        double fx = fireZone.f_82479_;
        double fy = fireZone.f_82480_;
        double fz = fireZone.f_82481_;
        // An entity qualifies if it is within 16 blocks of the zone or within 24 blocks of the
        // mob. The box search around the mob reaches 32 blocks.
        double fireLimit2 = 16.0 * 16.0;
        double mobLimit2 = 24.0 * 24.0;

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<LivingEntity> entities;
        AABB box = mob.m_20191_().m_82400_(searchRadius);
        // The tick cache path has no predicate, so the loop below repeats every filter. The box
        // intersection check limits cached results to the same area as the direct search.
        if (useTickCache && mob.m_9236_() instanceof ServerLevel sl) {
            entities = TickEntityQueryCache.getLiving(
                sl, mob.m_20182_(), searchRadius, 16, 512);
        } else {
            entities = mob.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                e -> {
                    // Exclude self and leader
                    if (e == mob || e == leader || !e.m_6084_()) return false;

                    // Exclude armor stands and suppression targets
                    if (e instanceof ArmorStand) return false;

                    // Check team
                    if (!isValidThreat(e, teamId)) return false;

                    double dxF = e.m_20185_() - fx;
                    double dyF = e.m_20186_() - fy;
                    double dzF = e.m_20189_() - fz;
                    double d2F = dxF * dxF + dyF * dyF + dzF * dzF;

                    double dxM = e.m_20185_() - mobX;
                    double dyM = e.m_20186_() - mobY;
                    double dzM = e.m_20189_() - mobZ;
                    double d2M = dxM * dxM + dyM * dyM + dzM * dzM;

                    if (d2F > fireLimit2 && d2M > mobLimit2) return false;

                    // Check if enemy is actually VISIBLE (detection + FOV, or line of sight)
                    boolean fovOk;
                    if (e instanceof Player pl) {
                        fovOk = DetectionUtil.canDetectPlayer(mob, pl)
                                && DetectionUtil.isTargetInFov(mob, pl);
                    } else if (e instanceof Mob m) {
                        fovOk = DetectionUtil.canDetectMob(mob, m)
                                && DetectionUtil.isTargetInFov(mob, m);
                    } else {
                        fovOk = DetectionUtil.isTargetInFov(mob, e);
                    }

                    if (!fovOk && !mob.m_142582_(e)) {
                        return false;
                    }

                    return true;
                }
            );
        }

        // The same filters run again here for both paths, so the result does not depend on which
        // source filled the list.
        for (LivingEntity entity : entities) {
            if (entity == null || !entity.m_6084_() || entity == mob || entity == leader) {
                continue;
            }
            if (useTickCache && !entity.m_20191_().m_82381_(box)) {
                continue;
            }
            if (entity instanceof ArmorStand) {
                continue;
            }
            if (!isValidThreat(entity, teamId)) {
                continue;
            }

            double dxF = entity.m_20185_() - fx;
            double dyF = entity.m_20186_() - fy;
            double dzF = entity.m_20189_() - fz;
            double d2F = dxF * dxF + dyF * dyF + dzF * dzF;

            double dxM = entity.m_20185_() - mobX;
            double dyM = entity.m_20186_() - mobY;
            double dzM = entity.m_20189_() - mobZ;
            double d2M = dxM * dxM + dyM * dyM + dzM * dzM;

            if (d2F > fireLimit2 && d2M > mobLimit2) continue;

            boolean fovOk;
            if (entity instanceof Player pl) {
                fovOk = DetectionUtil.canDetectPlayer(mob, pl)
                        && DetectionUtil.isTargetInFov(mob, pl);
            } else if (entity instanceof Mob m) {
                fovOk = DetectionUtil.canDetectMob(mob, m)
                        && DetectionUtil.isTargetInFov(mob, m);
            } else {
                fovOk = DetectionUtil.isTargetInFov(mob, entity);
            }

            if (!fovOk && !mob.m_142582_(entity)) {
                continue;
            }

            double dist = mob.m_20280_(entity);
            if (dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }

        if (TeamConfig.COMMON.debug.get() && closest != null && mob.f_19797_ % 20 == 0) {
            TeamManagementMod.LOGGER.warn("[Suppression] {} - ENEMY DETECTED in fire zone: {} at {}m",
                mob.m_7755_().getString(), closest.m_7755_().getString(),
                String.format("%.1f", Math.sqrt(closestDist)));
        }

        // A null result is cached too, which clears the fast path until the next scan finds
        // someone.
        cachedVisibleEnemy = closest;
        return closest;
    }

    /**
     * Looks the threat up by UUID within 48 blocks, compared squared against 2304. If the direct
     * lookup fails, it falls back to a box scan filtered by that UUID.
     */
    private LivingEntity findReportedThreatEntity(TeamOrders.ThreatInfo threat) {
        if (threat == null || threat.entityUuid == null) return null;

        try {
            if (mob.m_9236_() instanceof ServerLevel sl) {
                Entity ent = sl.m_8791_(threat.entityUuid);
                if (ent instanceof LivingEntity le && le.m_6084_()) {
                    double r = 48.0;
                    if (mob.m_20280_(le) <= r * r) return le;
                }
            }
        } catch (Throwable ignored) {}

        double searchRadius = 48.0;
        AABB box = mob.m_20191_().m_82400_(searchRadius);
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<LivingEntity> entities;
        if (useTickCache && mob.m_9236_() instanceof ServerLevel sl) {
            entities = TickEntityQueryCache.getLiving(
                sl, mob.m_20182_(), searchRadius, 16, 512);
        } else {
            entities = mob.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != null && e != mob && e.m_6084_() && e.m_20148_().equals(threat.entityUuid));
        }

        for (LivingEntity e : entities) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            if (e.m_20148_().equals(threat.entityUuid)) return e;
        }
        return null;
    }


    /**
     * Check if entity is a valid threat (enemy team, not the suppressing team)
     */
    private boolean isValidThreat(LivingEntity entity, int teamId) {
        // Never target a bleeding player (PlayerRevive compat).
        if (entity instanceof Player pl
                && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) {
            return false;
        }
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());

        // Stands carrying the reserved id are accepted before the own-team check. Team 0 means
        // unteamed.
        if (targetTeam == SUPPRESSION_TEAM_ID) return true;  // Allow suppression targets
        // Don't attack own team
        if (targetTeam == teamId) return false;

		// Don't attack team allies (unless secret hostility overrides)
		if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
				&& !AllianceManager.isSecretHostile(teamId, targetTeam)) {
			return false;
		}

        // Don't attack passive entities if preventPassiveTargeting is enabled
        // Allow defending against players THAT ATTACKED US
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            // With passive targeting blocked, an unteamed entity is a threat only if it is a
            // player who was this mob's last attacker.
            boolean selfDefense = entity instanceof Player p
                    && mob.m_21188_() == p;
            if (!selfDefense) {
                return false;
            }
        }

        // Accept all other entities (enemy teams, non-teamed mobs, etc.)
        return true;
    }

    /**
     * Runs when the goal stops. Both the soft-yield path and a leader holding a real target return
     * before anything is cleared.
     */
    @Override
    public void m_8041_() {

        // Soft-yield stop keeps current target/aggro (used when leader grabs higher-priority target).
		if (softYieldStop) {
			softYieldStop = false;
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.info("[Suppression] {} - SOFT-YIELD stop (keeping target & aggro)", mob.m_7755_().getString());
			}
			return;
		}

		// Never clear Leader high-priority target when suppression stops.
		try {
			// The leader check is repeated here because a normal stop can happen while the leader
			// holds a real target.
			int teamId = TeamManager.getTeamId(mob.m_20148_());
			if (teamId > 0 && TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
				LivingEntity cur = mob.m_5448_();
				if (cur != null && cur.m_6084_() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					return;
				}
			}
		} catch (Throwable ignored) {}

        // Otherwise this clears navigation, the target and the aggressive flag, so no stand stays
        // targeted after suppression ends.
        mob.m_21573_().m_26573_();
        target = null;
        mob.m_6710_(null);
        mob.m_21561_(false);
    }

    // ===== Static utility methods for team management =====

    /**
     * Clear all suppression targets for a team
     */
    public static void clearSuppressionForTeam(int teamId) {
        // Clean up spawned targets
        removeTeamSuppressionTargets(teamId);

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("[Suppression] Cleared suppression state for team {}", teamId);
        }
    }

    /**
     * Set fire zone for a team (null removes it)
     */
    public static void setFireZoneForTeam(int teamId, Vec3 zone) {
        // Passing null removes the zone, which makes every team member fail the start check.
        if (zone == null) {
            TEAM_FIRE_ZONES.remove(teamId);
        } else {
            TEAM_FIRE_ZONES.put(teamId, zone);
        }
    }

    /**
     * Get fire zone for a team
     */
    public static Vec3 getFireZoneForTeam(int teamId) {
        return TEAM_FIRE_ZONES.get(teamId);
    }

    /**
     * Spawn suppression targets at fire zone
     * ALWAYS cleans up old targets before spawning new ones
     */
    public static void spawnSuppressionTargets(int teamId, Vec3 fireZone, ServerLevel serverLevel) {
        if (fireZone == null || serverLevel == null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Cannot spawn targets: fireZone={}, serverLevel={}", fireZone, serverLevel);
            }
            return;
        }

        // Removal runs first because it also deletes the team's fire zone. The zone is put back
        // only after the new stands are registered.
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[Suppression] Spawning NEW armor stands at {} for team {} - CLEANING OLD ONES FIRST",
                fireZone, teamId);
        }

        // CRITICAL: Always remove old targets first
        removeTeamSuppressionTargets(teamId);

        // Safety net - scan for any orphaned suppression ArmorStands that are no longer tracked.
        maybeScanForOrphanedArmorStands(serverLevel);

        List<LivingEntity> armorStands = new ArrayList<>();
        // For example, team 5 gets -6. Only Integer.MAX_VALUE would wrap to Integer.MIN_VALUE, the
        // same value as SUPPRESSION_TEAM_ID.
        int zombieTeamId = -(teamId + 1); // Hostile team id derived from the owning team

        // Create evenly distributed points on a sphere around fireZone (golden-angle spiral).
        for (int i = 0; i < SUPPRESSION_STAND_COUNT; i++) {
            // Heights run evenly from +1 to -1 over the 12 stands (t = i/11), and each stand turns
            // by the golden angle, π(3 - √5) ≈ 2.40 rad ≈ 137.5°, so the points do not line up in
            // columns.
            double n = Math.max(1, SUPPRESSION_STAND_COUNT);
            double t = (n <= 1.0) ? 0.5 : i / (n - 1.0);
            double yNorm = 1.0 - 2.0 * t;
            double r = Math.sqrt(Math.max(0.0, 1.0 - yNorm * yNorm));
            double golden = Math.PI * (3.0 - Math.sqrt(5.0));
            double theta = golden * i;

            // Local sphere coordinates
            double offsetX = Math.cos(theta) * r * SUPPRESSION_SPREAD_RADIUS;
            double offsetZ = Math.sin(theta) * r * SUPPRESSION_SPREAD_RADIUS;
            // The vertical spread is squashed to 60% of the radius, giving ±2.4 blocks. Stand 0
            // ends up 3.6 blocks above the zone and stand 11 ends up 1.2 blocks below it.
            double offsetY = yNorm * SUPPRESSION_SPREAD_RADIUS * 0.60;

            // Spawn armor stand ~1.2 blocks above the fire zone
            ArmorStand armorStand = new ArmorStand(EntityType.f_20529_, serverLevel);
            armorStand.m_6034_(fireZone.f_82479_ + offsetX, fireZone.f_82480_ + 1.2 + offsetY, fireZone.f_82481_ + offsetZ);

            // Configuration
            armorStand.m_20242_(true);
            armorStand.m_20331_(true);
            armorStand.m_20225_(true); // No armor stand sounds

            // Make it invisible
            armorStand.m_6842_(true);

            // Make it a marker
            try {
                ((ArmorStandAccessor) armorStand).teammanagement$setMarker(true);
            } catch (Throwable throwable) {
                // Fallback via reflection for environments where Invoker is not permitted
                try {
                    // If the reflective fallback also fails, it only logs, and the stand is still
                    // spawned without the marker flag.
                    Method m = armorStand.getClass().getDeclaredMethod("setMarker", boolean.class);
                    m.setAccessible(true);
                    m.invoke(armorStand, Boolean.TRUE);
                } catch (Throwable throwable2) {
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.warn(
                            "[Suppression] Failed to set ArmorStand marker (invoker+reflection): {} / {}",
                            throwable.toString(), throwable2.toString());
                    }
                }
            }

            armorStand.m_21153_(20.0f);

            // Give the stand a hostile team id so mobs can target it;
            // suppression goals explicitly allow targeting it via suppression marker checks.
            TeamManager.setTeamId(armorStand.m_20148_(), zombieTeamId);

            // Mark as suppression target in persistent data
            CompoundTag persistentData = armorStand.getPersistentData();
            // The owning team is stored positive here, while TeamManager holds the negative
            // derived id used for targeting.
            persistentData.m_128405_("SuppressionTeamId", teamId);
            persistentData.m_128359_("SuppressionTeamName", getTeamName(teamId));
            persistentData.m_128356_("SuppressionCreated", serverLevel.m_46467_());
            persistentData.m_128359_("SuppressionType", "armor_stand");
            persistentData.m_128359_("SuppressionVersion", "3.0");
            persistentData.m_128405_("SuppressionIndex", i);
			// Register as suppression dummy
			try {
				SuppressionDummyUtil.markSuppressionDummy(armorStand);
			} catch (Throwable ignored) {}

            // Spawn in world
            serverLevel.m_7967_(armorStand);
            // The entity list and the UUID set both get the stand, so the orphan scan can tell it
            // apart from stands not tracked in this run.
            armorStands.add(armorStand);
			try { TM_SUPPRESSION_STANDS.add(armorStand.m_20148_()); } catch (Throwable ignored) {}

        }

        // Register targets
        TEAM_SUPPRESSION_TARGETS.put(teamId, armorStands);
        // Registering the zone last means the start check passes only once the stand list is in
        // place.
        TEAM_FIRE_ZONES.put(teamId, fireZone);

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[Suppression] Registered {} armor stands for team {} at fire zone {}",
                armorStands.size(), teamId, fireZone);
        }
    }

    /**
     * Remove all suppression targets for a team
     * ALWAYS called before spawning new order
     */
    public static void removeTeamSuppressionTargets(int teamId) {
        // Dead stands are untracked but not discarded again. The team's list and zone entries are
        // removed even when no list existed.
        List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
        if (targets != null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Cleaning up {} armor stands for team {} - REMOVING FROM WORLD",
                    targets.size(), teamId);
            }

            int removed = 0;
            for (LivingEntity target : targets) {
                if (target != null) {
					// The UUID leaves the tracking set before the stand is discarded, so a later
					// orphan scan does not count it twice.
					try { TM_SUPPRESSION_STANDS.remove(target.m_20148_()); } catch (Throwable ignored) {}
                    if (target.m_6084_()) {
                        // CRITICAL: Use DISCARDED to completely remove from world (no death effects)
                        target.m_142687_(Entity.RemovalReason.DISCARDED);
                        removed++;
                    } else {
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.warn("[Suppression] Armor stand already dead: {}", target);
                        }
                    }
                }
            }

            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Removed {} / {} armor stands for team {}",
                    removed, targets.size(), teamId);
            }
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] No armor stands found in registry for team {}", teamId);
            }
        }

        TEAM_SUPPRESSION_TARGETS.remove(teamId);
        TEAM_FIRE_ZONES.remove(teamId);
    }


    /**
     * The full scan runs at most once per 1200 ticks per dimension. It always runs if the
     * dimension key is missing or the game time reads as 0 or below.
     */
    private static void maybeScanForOrphanedArmorStands(ServerLevel level) {
        if (level == null) return;
        long now = 0L;
        try { now = level.m_46467_(); } catch (Throwable ignored) {}
        ResourceKey<Level> dim;
        try { dim = level.m_46472_(); } catch (Throwable ignored) { dim = null; }
        if (dim == null) {
            scanForOrphanedArmorStands(level);
            return;
        }
        // The default of -999999 makes the first scan in a dimension always run.
        long last = TM_LAST_ORPHAN_SCAN_TICK.getOrDefault(dim, -999999L);
        if (now > 0 && now - last < 1200L) return; // 60s at 20 TPS
        TM_LAST_ORPHAN_SCAN_TICK.put(dim, now);
        scanForOrphanedArmorStands(level);
    }

    /**
     * Cleanup all suppression targets for all teams
     */
    public static void removeAllSuppressionTargets() {
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[Suppression] Cleaning up ALL suppression targets ({} teams in registry)",
                TEAM_SUPPRESSION_TARGETS.size());
        }

        // ConcurrentHashMap key set tolerates removal during iteration
        for (int teamId : TEAM_SUPPRESSION_TARGETS.keySet()) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Removing team {} targets", teamId);
            }
            removeTeamSuppressionTargets(teamId);
        }

        // Both maps are cleared after the loop to catch entries added while it iterated. The
        // iterator tolerates the removals the loop itself makes.
        TEAM_SUPPRESSION_TARGETS.clear();
        TEAM_FIRE_ZONES.clear();

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[Suppression] Registry cleared - all teams removed");
        }
    }

    /**
     * Find and remove suppression armor stands in the world that are not in the registry
     */
    public static void scanForOrphanedArmorStands(ServerLevel level) {
        int orphanCount = 0;
        // Walks every entity in the level, so this is the expensive path that the per-dimension
        // guard throttles.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ArmorStand armorStand) {
                // Check if it's marked as a suppression dummy
				if (SuppressionDummyUtil.isSuppressionDummy(armorStand)) {
					// Any suppression dummy whose UUID is not in the in-memory set is discarded
					// without death effects, whichever team it was spawned for.
					boolean inRegistry = false;
					try { inRegistry = TM_SUPPRESSION_STANDS.contains(armorStand.m_20148_()); } catch (Throwable ignored) {}
					if (!inRegistry) {
						orphanCount++;
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.warn("[Suppression] ORPHANED armor stand found at {} (not in registry!)",
                                armorStand.m_20182_());
                        }
						armorStand.m_142687_(Entity.RemovalReason.DISCARDED);
					}
                }
            }
        }
        if (orphanCount > 0) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.warn("[Suppression] Found and removed {} ORPHANED armor stands", orphanCount);
            }
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Suppression] No orphaned armor stands found");
            }
        }
    }

    private static void removeTeamSuppressionTarget(int teamId) {
        removeTeamSuppressionTargets(teamId);
    }

    /**
     * Get team name (simplified)
     */
    private static String getTeamName(int teamId) {
        return String.valueOf(teamId);
    }
}
