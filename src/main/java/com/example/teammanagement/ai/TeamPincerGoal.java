/*
 * Moves team members into a pincer around a team anchor point while the team order is PINCER. On
 * start and each tick, ensureAssignments fills the shared flank map once with LEFT, MIDDLE and
 * RIGHT entries for eligible members sorted by UUID. Each tick turns the flank into a direction
 * (the reversed base direction, rotated by the configured angle for side flanks) and a target on a
 * ring around the anchor, kept inside the world border. It then routes there through NodeRouter
 * and keeps looking at the anchor. The teamId cached by m_8036_ is read by the other methods and
 * reset to 0 on stop.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

public class TeamPincerGoal extends Goal {
	private final Mob mob;
	/**
	 * Set in m_8036_ and read by m_8045_ and m_8037_; 0 after stop makes m_8045_ fail until
	 * m_8036_ runs again.
	 */
	private int teamId;

	public TeamPincerGoal(Mob mob) {
		this.mob = mob;
		// Claims movement and look control, so goals sharing these flags cannot run alongside it.
		this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
		if (!TeamConfig.COMMON.pincerEnabled.get()) return false;
		try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
		// Check team ping system toggle
		try { if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false; } catch (Throwable ignored) { return false; }
		try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
		try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
		UUID id = mob.m_20148_();
		teamId = TeamManager.getTeamId(id);
		if (teamId <= 0) return false;
		if (TeamManager.getRole(id) == TeamRole.LEADER) return false; // Leader 不受側翼插指令驅動
		TeamOrders.Order order = TeamOrders.getOrder(teamId);
		if (order != TeamOrders.Order.PINCER) return false;
		// 反應控制器：是否允許回應鉗形指令
		if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.PINCER)) return false;
		// Both anchor and base direction must be set before the goal can run.
		TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
		if (s == null) return false;
		if (s.pincerAnchorPos == null) return false;
		if (s.pincerBaseDir == null) return false;
		return true;
	}

	@Override
	public boolean m_8045_() {
		if (!TeamConfig.COMMON.pincerEnabled.get()) return false;
		try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
		// Check team ping system toggle
		try { if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false; } catch (Throwable ignored) { return false; }
		try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
		try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
		if (teamId <= 0) return false;
		TeamOrders.Order order = TeamOrders.getOrder(teamId);
		if (order != TeamOrders.Order.PINCER) return false;
		TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
		if (s == null) return false;
		if (s.pincerAnchorPos == null) return false;
		if (s.pincerBaseDir == null) return false;
		return true;
	}

	@Override
	public void m_8056_() {
		// Ensure flank assignment exists
		ensureAssignments();
	}

	@Override
	public void m_8037_() {
		TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
		if (s == null) return;
		if (s.pincerAnchorPos == null || s.pincerBaseDir == null) return;

		// Ensure flank assignment exists
		ensureAssignments();

		Vec3 anchor = s.pincerAnchorPos;
		Vec3 base = s.pincerBaseDir;
		Vec3 baseXZ = new Vec3(base.f_82479_, 0, base.f_82481_);
		// A vertical or zero base direction falls back to +Z so the normalization below has a
		// usable vector.
		if (baseXZ.m_82556_() < 1.0E-6) baseXZ = new Vec3(0, 0, 1);
		// 中路方向為基向量的反向
		Vec3 middleDir = baseXZ.m_82541_().m_82490_(-1.0);

		// 左右與中路之間的夾角（度）
		double thetaDeg = TeamConfig.COMMON.pincerFlankAngleDegrees.get();
		double thetaRad = Math.toRadians(thetaDeg);
		// A member with no flank entry falls into the else branch and takes the middle direction.
		TeamOrders.PincerFlank flank = TeamOrders.getPincerFlank(teamId, mob.m_20148_());
		Vec3 dir;
		if (flank == TeamOrders.PincerFlank.LEFT) {
			// With 90 degrees, middleDir (0,0,-1) becomes (1,0,0) for LEFT and (-1,0,0) for RIGHT.
			dir = rotateXZ(middleDir, thetaRad);
		} else if (flank == TeamOrders.PincerFlank.RIGHT) {
			dir = rotateXZ(middleDir, -thetaRad);
		} else {
			dir = middleDir;
		}

		double ringRadius = TeamConfig.COMMON.pincerRingRadiusBlocks.get();
		// A ring radius of 10 puts the target 10 blocks from the anchor along dir, e.g. anchor
		// (0,64,0) with LEFT above gives (10,64,0).
		Vec3 approach = anchor.m_82549_(dir.m_82490_(ringRadius));
		approach = clampToWorldBorder(approach);

		// Route through the NodeRouter waypoint
		Vec3 waypoint = NodeRouter.getWaypoint(mob, approach);

		double moveSpeed = TeamConfig.COMMON.pincerSpeed.get();
		// 靠近世界邊界時優先朝世界中心微推
		if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
			// 依導航狀態提供提示，供策略攀爬判斷
			int stuckHint = 0;
			// The hint is 10 when the navigation reports m_26571_, otherwise 0.
			try { if (mob.m_21573_().m_26571_()) stuckHint = 10; } catch (Throwable ignored) {}
			StrategicClimbManager.maybeRequestClimbForMove(mob, approach, stuckHint);
			NavLimiter.maybeMoveTo(mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, moveSpeed);
		}
		// Look at anchor
		try { mob.m_21563_().m_24950_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 25.0f, 25.0f); } catch (Throwable ignored) {}
	}

	@Override
	public void m_8041_() {
		mob.m_21573_().m_26573_();
		this.teamId = 0;
	}

	private void ensureAssignments() {
		// Assignments are built only while the map is empty; later calls leave existing entries
		// alone.
		TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
		if (s == null) return;
		if (!s.flankAssignments.isEmpty()) return;
		// Build sorted list of eligible members (alive, not leader, not deserter, not downed)
		List<UUID> members = new ArrayList<>();
		TeamManager.forEachMemberEntity(teamId, e -> {
			if (!(e instanceof Mob m)) return;
			if (!m.m_6084_()) return;
			UUID u = m.m_20148_();
			// 領隊不參與分配
			if (TeamManager.getRole(u) == TeamRole.LEADER) return;
			// 逃兵（DESERTER）不參與分配
			if (TeamManager.getRole(u) == TeamRole.DESERTER) return;
			try { if (DownedManager.isEnabled() && DownedManager.isDowned(m)) return; } catch (Throwable ignored) {}
			try { if (m.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
			members.add(u);
		});
		// Sorting by UUID string gives every member the same order, so each computes identical
		// splits.
		members.sort(Comparator.comparing(UUID::toString));
		int n = members.size();
		if (n <= 0) return;
		// 偶數：左右平分；奇數：三路平分，餘一放中路，餘二左右各加一
		int left;
		int middle;
		int right;
		// Examples: 4 members split 2/0/2; 7 split 2/3/2 (remainder 1 to middle); 5 split 2/1/2
		// (remainder 2 to the sides).
		if ((n & 1) == 0) {
			left = n / 2;
			middle = 0;
			right = n / 2;
		} else {
			int base = n / 3;
			int rem = n % 3;
			if (rem == 0) {
				left = base; middle = base; right = base;
			} else if (rem == 1) { // 多出一隻放中排
				left = base; middle = base + 1; right = base;
			} else { // rem == 2，左右排各多一隻
				left = base + 1; middle = base; right = base + 1;
			}
		}
		// Try to place leader in middle flank: swap if needed
		UUID leaderUuid = null;
		try {
			UUID lu = TeamManager.getLeaderUUID(teamId);
			// The leader counts only if it resolves to a Mob in this mob's level.
			if (lu != null && mob.m_9236_() instanceof ServerLevel sl) {
				Entity le = sl.m_8791_(lu);
				if (le instanceof Mob) leaderUuid = lu;
			}
		} catch (Throwable ignored) {}
		int midStart = left;
		// With 7 members the middle range is indices 2 to 4; with no middle it is empty (-1).
		int midEnd = middle > 0 ? left + middle - 1 : -1;
		if (leaderUuid != null && middle > 0) {
			int idx = members.indexOf(leaderUuid);
			// A leader already inside the middle range stays put; otherwise it trades places with
			// the member at midStart.
			if (idx >= 0 && (idx < midStart || idx > midEnd)) {
				// 將 leader 與 midStart 位置交換
				UUID tmp = members.get(midStart);
				members.set(midStart, leaderUuid);
				members.set(idx, tmp);
			}
		}
		// Assign flanks in order: left, middle, right
		for (int i = 0; i < n; i++) {
			TeamOrders.PincerFlank p;
			if (i < left) p = TeamOrders.PincerFlank.LEFT;
			else if (i < left + middle) p = TeamOrders.PincerFlank.MIDDLE;
			else p = TeamOrders.PincerFlank.RIGHT;
			s.flankAssignments.put(members.get(i), p);
		}
	}

	private Vec3 clampToWorldBorder(Vec3 pos) {
		if (!(mob.m_9236_() instanceof ServerLevel level)) return pos;
		WorldBorder border = level.m_6857_();
		if (border == null) return pos;
		// The 1-block margin keeps the target strictly inside the border on both axes; Y is left
		// unchanged.
		double margin = 1.0;
		double x = Mth.m_14008_(pos.f_82479_, border.m_61955_() + margin, border.m_61957_() - margin);
		double z = Mth.m_14008_(pos.f_82481_, border.m_61956_() + margin, border.m_61958_() - margin);
		return new Vec3(x, pos.f_82480_, z);
	}

	/**
	 * Standard 2D rotation in the XZ plane; the result always has Y = 0.
	 */
	private static Vec3 rotateXZ(Vec3 v, double radians) {
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		double x = v.f_82479_ * cos - v.f_82481_ * sin;
		double z = v.f_82479_ * sin + v.f_82481_ * cos;
		return new Vec3(x, 0.0, z);
	}
}
