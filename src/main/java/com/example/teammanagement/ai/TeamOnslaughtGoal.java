/*
 * Drives a non-leader team member toward the team's last reported threat while the team order is
 * ONSLAUGHT, and hands control back once the mob can see a live target. m_8036_ selects the threat
 * and resolves its entity, m_8056_ and m_8037_ steer toward it and post a short-lived malice
 * heatmap point, and m_8041_ clears the state. In m_8037_ the goal also takes up its last attacker
 * and, once a second, the nearest visible enemy in a 32-block radius. Unfriendly attackers found
 * by m_8045_ are reported back to TeamOrders as fresh threats.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 殲滅指揮 AI：走向威脅點並鎖定敵方實體。
 */
public class TeamOnslaughtGoal extends Goal {
	private final Mob mob;
	/**
	 * Threat the mob is currently steering toward; set in m_8036_ and replaced in m_8037_ when a
	 * newer threat arrives, or when the threat is more than 3 blocks away.
	 */
	private TeamOrders.ThreatInfo last;
	/**
	 * Resolved live entity for the threat, or null when the threat has no entity, or the entity is
	 * dead, an armor stand or a suppression dummy.
	 */
	private LivingEntity targetEntity;
	/**
	 * Counts ticks since start; every 20th tick triggers the enemy scan in m_8037_.
	 */
	private int staleCheckTicks = 0;

	public TeamOnslaughtGoal(Mob mob) {
		this.mob = mob;
		// An empty flag set means this goal never blocks other goals from running alongside it.
		this.m_7021_(EnumSet.noneOf(Goal.Flag.class)); // 移動控制交給主 AI 主導
	}

	/**
	 * Returns false for downed or reviving mobs, teamless mobs (team ID 0 or below), leaders,
	 * teams with a lookout, other orders, or a reaction-controller veto.
	 */
	@Override
	public boolean m_8036_() {
		try {
			if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
		} catch (Throwable ignored) {}
		try {
			if (mob.m_19880_().contains("tm_reviving_lock")) return false;
		} catch (Throwable ignored) {}
		if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		if (teamId <= 0) return false;
		if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false; // 領隊不套用此指令
		// 若隊伍有瞭望指令，停用 onslaught
		try { if (LookoutManager.get(teamId) != null) return false; } catch (Throwable ignored) {}
		if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
		// 反應控制器不允許回應此指令 → 不做事
		if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.ONSLAUGHT)) return false;
		// The threat is stored in the field here so that m_8056_, which runs next, can act on it
		// without another lookup.
		last = TeamOrders.getLastThreat(teamId);
		if (last == null) return false;
		
		if (last.entityUuid != null) {
			targetEntity = findEntityByUuid(last.entityUuid);
			// 盔甲座或壓制假人視為不存在
			boolean sup = false;
			try {
				// Errors from the dummy check leave sup false, so the entity is kept unless it is
				// missing or dead.
				sup = targetEntity instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(targetEntity);
			} catch (Throwable ignored) {}
			if (targetEntity == null || !targetEntity.m_6084_() || sup) {
				targetEntity = null;
			}
		}
		
		// A threat without a usable entity still starts the goal; it then steers to the threat
		// position instead.
		return true;
	}

	/**
	 * Drops a current target that is a stand, a dummy or the team's zombie counterpart before
	 * steering, but leaves targetEntity intact.
	 */
	@Override
	public void m_8056_() {
		staleCheckTicks = 0;
		// 若現位標靶是 ArmorStand 或喪屍隊，立即清除目標
		try {
			LivingEntity cur = mob.m_5448_();
			if (cur != null) {
				boolean isStand = (cur instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(cur);
				int et = TeamManager.getTeamId(cur.m_20148_());
				int mt = TeamManager.getTeamId(mob.m_20148_());
				// Team 3 matches a target whose team ID is -4; a mob with no team (0 or below)
				// never matches.
				boolean isZombieTeam = mt > 0 && et == -(mt + 1);
				if (isStand || isZombieTeam) {
					mob.m_6710_(null);
					mob.m_21561_(false);
					// 不清除 targetEntity
				}
			}
		} catch (Throwable ignored) {}
		if (last != null) {
			double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();
			// With a live entity the path is stopped, leaving the approach to other goals;
			// otherwise the mob heads for a routed waypoint unless the world border nudge already
			// moved it.
			if (targetEntity != null && targetEntity.m_6084_()) {
				mob.m_21573_().m_26573_();
			} else {
				// 無實體目標：朝 WC 中心微推（若已到邊界內緣）
				if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
					Vec3 wp = NodeRouter.getWaypoint(mob, last.pos);
					NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
				}
			}
			// 在威脅點發布短暫的惡意熱點
			try {
				double w = TeamConfig.COMMON.maliceEnemyWeight.get();
				double r = TeamConfig.COMMON.maliceEnemyRadius.get();
				// Deriving the id from the team ID gives every call for one team the same UUID,
				// e.g. "onsl_3" always maps to one value.
				UUID id = UUID.nameUUIDFromBytes(("onsl_" + TeamManager.getTeamId(mob.m_20148_())).getBytes(StandardCharsets.UTF_8));
				// The last argument is the level's current time plus 60, passed with the
				// configured weight and radius.
				MaliceHeatmap.add(mob.m_9236_(), id, last.pos.f_82479_, last.pos.f_82480_, last.pos.f_82481_, w, r, mob.m_9236_().m_46467_() + 60L);
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Unlike m_8036_, this rechecks neither the leader role nor teamId being 0 or below.
	 */
	@Override
	public boolean m_8045_() {
		try {
			if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
		} catch (Throwable ignored) {}
		try {
			if (mob.m_19880_().contains("tm_reviving_lock")) return false;
		} catch (Throwable ignored) {}
		if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		// 若隊伍有瞭望指令，停用 onslaught
		try { if (LookoutManager.get(teamId) != null) return false; } catch (Throwable ignored) {}
		if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
		
		// 已看到敵人：交給攻擊AI，不再用指揮目標覆蓋
		try {
			LivingEntity t = mob.m_5448_();
			if (t != null && t.m_6084_()) {
				boolean see = DetectionUtil.isSeenBy(mob, t);
				if (see) return false;
			}
		} catch (Throwable ignored) {}
		
		// 檢查最後一次攻擊本單位的實體
		LivingEntity lastAttacker = mob.m_21188_();
		// Only an attacker the mob cannot see is handled here; a visible target already ended the
		// goal above.
		if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(mob, lastAttacker)) {
			int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
			// 攻擊者屬本隊或未秘密敵對的同盟 → 視為友方
			boolean friendly = attackerTeam == teamId || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam) && !AllianceManager.isSecretHostile(teamId, attackerTeam));
			if (!friendly) {
				// 反應控制器尚未允許回應此敵人 → 結束
				if (!ReactionController.canReactToEnemy(mob, lastAttacker)) {
					return false;
				}
				// Reporting replaces the team's threat with the attacker, then the goal ends so a
				// later m_8036_ picks it up.
				TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
				ReactionController.resetEnemy(mob);
				return false;
			}
		}
		
		TeamOrders.ThreatInfo currentThreat = TeamOrders.getLastThreat(teamId);
		if (currentThreat == null) return false;
		if (targetEntity != null && !targetEntity.m_6084_()) return false;
		
		return true;
	}

	/**
	 * Returning early on a visible live target also skips the counter increment, so the 20-tick
	 * scan clock pauses meanwhile.
	 */
	@Override
	public void m_8037_() {
		// 若已有主動目標且可見，本 tick 不做事，交給攻擊 AI
		try {
			LivingEntity t = mob.m_5448_();
			if (t != null && t.m_6084_() && DetectionUtil.isSeenBy(mob, t)) {
				return;
			}
		} catch (Throwable ignored) {}
		
		// 增加狀態檢查計數
		staleCheckTicks++;

		// Reads the newest team threat each tick, so a new report from any member redirects this
		// mob.
		TeamOrders.ThreatInfo latest = TeamOrders.getLastThreat(TeamManager.getTeamId(mob.m_20148_()));
		if (latest == null) return;
		
		// 檢查是否有被攻擊（優先反應）
		try {
			LivingEntity lastAttacker = mob.m_21188_();
			if (lastAttacker != null && lastAttacker.m_6084_()) {
				int myTeam = TeamManager.getTeamId(mob.m_20148_());
				int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
				boolean friendly = attackerTeam == myTeam || (attackerTeam != 0 && AllianceManager.isAllied(myTeam, attackerTeam) && !AllianceManager.isSecretHostile(myTeam, attackerTeam));
				// An unfriendly attacker the reaction controller accepts becomes the mob's target
				// and is reported as the team's threat.
				if (!friendly && ReactionController.canReactToEnemy(mob, lastAttacker)) {
					mob.m_6710_(lastAttacker);
					mob.m_21561_(true);
					TeamOrders.reportThreat(myTeam, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
				}
			}
		} catch (Throwable ignored) {}
		
		// 每 20 tick 檢查附近是否有敵人
		if (staleCheckTicks % 20 == 0) { // 每秒檢查一次
			// The first scan happens on the 20th counted tick, since the counter is incremented
			// before this check.
			LivingEntity nearbyEnemy = scanForNearbyEnemies();
			if (nearbyEnemy != null) {
				if (ReactionController.canReactToEnemy(mob, nearbyEnemy)) {
					mob.m_6710_(nearbyEnemy);
					mob.m_21561_(true);
					targetEntity = nearbyEnemy;
				}
			} else {
				// 檢查當前攻擊目標是否還存在
				if (latest.entityUuid != null) {
					// With no enemy nearby, a dead or missing threat entity stops the path and
					// skips all steering for this tick.
					LivingEntity currentTarget = findEntityByUuid(latest.entityUuid);
					if (currentTarget == null || !currentTarget.m_6084_()) {
						// 目標已死亡或不存在，停止追殺
						mob.m_21573_().m_26573_();
						return;
					}
					// 確認目標仍是敵對的
					if (ReactionController.canReactToEnemy(mob, currentTarget)) {
						// 更新目標
						targetEntity = currentTarget;
					}
				}
			}
		}
		
		// Repaths only when the threat is new (different time) or its position is more than 3
		// blocks from the mob; otherwise the mob just keeps facing it.
		if (last == null || latest.time != last.time || latest.pos.m_82554_(mob.m_20182_()) > 3.0) {
			last = latest;
			double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();
			if (targetEntity != null && targetEntity.m_6084_()) {
				mob.m_21573_().m_26573_();
			} else {
				// 無實體目標：朝 WC 中心微推（若已到邊界內緣）
				if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
					Vec3 wp = NodeRouter.getWaypoint(mob, latest.pos);
					NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
				}
			}
			// 望向最新威脅點
			mob.m_21563_().m_24946_(latest.pos.f_82479_, latest.pos.f_82480_ + 1.5, latest.pos.f_82481_);
			// 在威脅點發布短暫的惡意熱點
			try {
				double w = TeamConfig.COMMON.maliceEnemyWeight.get();
				double r = TeamConfig.COMMON.maliceEnemyRadius.get();
				// Same per-team id as in m_8056_, so the start and tick paths use one UUID per
				// team.
				UUID id = UUID.nameUUIDFromBytes(("onsl_" + TeamManager.getTeamId(mob.m_20148_())).getBytes(StandardCharsets.UTF_8));
				MaliceHeatmap.add(mob.m_9236_(), id, latest.pos.f_82479_, latest.pos.f_82480_, latest.pos.f_82481_, w, r, mob.m_9236_().m_46467_() + 60L);
			} catch (Throwable ignored) {}
		} else {
			// Between repaths a live entity target keeps navigation stopped; with none, the mob
			// stares 1.5 blocks above the threat point.
			if (targetEntity != null && targetEntity.m_6084_()) {
				mob.m_21573_().m_26573_();
			} else {
				mob.m_21563_().m_24946_(latest.pos.f_82479_, latest.pos.f_82480_ + 1.5, latest.pos.f_82481_);
			}
		}
	}

	/**
	 * Resetting last to null forces a repath on the first tick after the next start.
	 */
	@Override
	public void m_8041_() {
		mob.m_21573_().m_26573_();
		last = null;
		targetEntity = null;
		staleCheckTicks = 0;
		TeamManagementMod.LOGGER.info("[Onslaught] {} - STOPPED", mob.m_7755_().getString());
	}

	/**
	 * 掃描附近可見的敵對實體，回傳最近者。
	 */
    private LivingEntity scanForNearbyEnemies() {
		// Only server levels are scanned; elsewhere no enemy is returned.
		if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return null;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
		double scanRadius = 32.0;
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }
		
		// 掃描附近的實體
		AABB box = mob.m_20191_().m_82400_(scanRadius);
		// The cached query is given only a center and radius, so the loop below repeats the box,
		// team, alliance and visibility filters for it; the direct query filters in its predicate
		// already.
		List<LivingEntity> nearbyEntities = useTickCache
			? TickEntityQueryCache.getLiving(serverLevel, mob.m_20182_(), scanRadius, 16, 512)
			: mob.m_9236_().m_6443_(
				LivingEntity.class,
				box,
				entity -> entity != mob && entity.m_6084_() &&
				TeamManager.getTeamId(entity.m_20148_()) != teamId &&
				// 目標屬於同盟隊伍且未秘密敵對，跳過
				!(TeamManager.getTeamId(entity.m_20148_()) != 0 &&
					teamId != 0 &&
					AllianceManager.isAllied(teamId, TeamManager.getTeamId(entity.m_20148_())) &&
					!AllianceManager.isSecretHostile(teamId, TeamManager.getTeamId(entity.m_20148_()))) &&
				// 能見度檢查：未被發現則跳過
				DetectionUtil.isSeenBy(mob, entity)
			);
		
		if (nearbyEntities.isEmpty()) return null;
		
		// 找最近的敵人
        LivingEntity closest = null;
		double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : nearbyEntities) {
            if (entity == null || !entity.m_6084_() || entity == this.mob) continue;
            // 使用 tick 快取時補做 AABB 相交校驗
            if (useTickCache && !entity.m_20191_().m_82381_(box)) {
                continue;
            }
            int targetTeam = TeamManager.getTeamId(entity.m_20148_());
            if (targetTeam == teamId) continue;
            // Alliance skipping only applies when both teams are non-zero.
            if (targetTeam != 0 && teamId != 0 && AllianceManager.isAllied(teamId, targetTeam) && !AllianceManager.isSecretHostile(teamId, targetTeam)) continue;
            if (useTickCache && !DetectionUtil.isSeenBy(mob, entity)) continue;
            double dist = mob.m_20280_(entity);
            // Strict less-than keeps the earliest entity on equal distance values.
            if (dist < closestDist) {
                closest = entity;
                closestDist = dist;
            }
        }
		
		return closest;
	}

    /**
     * 在多維度中尋找指定 UUID 的實體
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        // Checks the mob's own level first, then every other server level; any exception counts as
        // not found.
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return null;
        
        try {
            MinecraftServer server = serverLevel.m_7654_();
            if (server == null) return null;
            // 首選當前維度快速命中，再回退其他維度
            try {
                Entity any = serverLevel.m_8791_(uuid);
                // Only a live LivingEntity counts; a dead or non-living match falls through to the
                // other levels.
                if (any instanceof LivingEntity le && le.m_6084_()) return le;
            } catch (Throwable ignored) {}
            
            // 搜索其他維度
            for (ServerLevel level : server.m_129785_()) {
                if (level == serverLevel) continue; // 已經搜索過了
                
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity livingEntity && livingEntity.m_6084_()) {
                    return livingEntity;
                }
            }
        } catch (Exception e) {
            // 查詢失敗視為找不到
        }
        
        return null;
    }
}
