/*
 * Turns a team's active ping into a focus target for each member mob. m_8036_ gates on config,
 * team, role, order, a valid pinned entity and optional sight. It then caches the team id, the
 * entity and its UUID. m_8056_ and m_8037_ set that entity as the mob's target only when the mob
 * has no valid competing target, and keep its look on it. m_8045_ resolves the ping again on each
 * check and stops when the UUID changes or a gate fails, while m_8041_ clears the cache;
 * isValidTarget is the team and alliance filter they share.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * TeamFocusTargetGoal
 *
 * ピン（集中攻撃）対象が有効な間、配下Mobのターゲットをピン対象へ向ける。
 *
 * - ピン対象のUUIDを保持し、TeamPingManager側からエンティティを解決して取得
 * - m_8037_() で現在ターゲットが無い/無効ならピン対象へ上書き
 * - m_8036_() でピン有効かつチーム/同盟のフィルタリングをパス
 */
public class TeamFocusTargetGoal extends Goal {

    /**
     * Owner of the goal; every check and target change acts on this mob.
     */
    private final Mob mob;

    /** 集中攻撃対象（エンティティ解決済み） */
    private LivingEntity focusTarget;

    /** 集中攻撃対象のUUID（次tick解決用） */
    private UUID focusUuid;

    /** 所属チームID */
    private int teamId;

    public TeamFocusTargetGoal(Mob mob) {
        this.mob = mob;
        // Only the LOOK flag is claimed, while the target itself is set directly through m_6710_.
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;

        // オフスクリーン時はバニラのターゲット処理に任せる
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(mob)) return false;
        } catch (Throwable ignored) {
        }

        // Pingシステムが無効なら何もしない
        if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;

        // Reviving: no focus targeting while the reviving lock tag is present.
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}

        // Kept in the field because m_8045_, m_8056_ and m_8037_ reuse it without looking it up
        // again; it is refreshed only here.
        teamId = TeamManager.getTeamId(mob.m_20148_());

        // チーム未所属 / DESERTER は除外
        if (teamId <= 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.DESERTER) return false;

        // 撤退中/奇襲準備中は集中攻撃を発動しない
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order == TeamOrders.Order.RETREAT || order == TeamOrders.Order.AMBUSH) return false;

        // ピンが存在しなければ非アクティブ
        LivingEntity active = TeamPingManager.getActiveTargetEntity(teamId);
        // A null from TeamPingManager, or a pinned entity that fails the team filter, keeps the
        // goal idle.
        if (active == null || !isValidTarget(active, teamId)) return false;

        // 視認を要求する設定なら視認チェック
        if (requiresVisibility()) {
            // With sight required, this mob must see the pin; each sighting is reported with the
            // level's m_46467_() value, and a failed report does not block the goal.
            if (!DetectionUtil.isSeenBy(mob, active)) return false;
            try {
                TeamPingManager.noteActiveTargetSeen(teamId, active, mob.m_9236_().m_46467_());
            } catch (Throwable ignored) {}
        }

        // 現在ターゲットが有効な別Mobなら優先を奪わない
        LivingEntity cur = mob.m_5448_();
        // A mob already on a different valid target that passes m_6084_ is left alone, so a ping
        // never pulls it off a target of its own choosing.
        if (cur != null && cur.m_6084_() && cur != active && isValidTarget(cur, teamId)) return false;

        // The UUID lets m_8045_ tell when the team's pin has moved to another entity.
        focusTarget = active;
        focusUuid = active.m_20148_();
        return true;
    }

    @Override
    public void m_8056_() {
        if (focusTarget == null) return;

        // 現在ターゲットが有効な別Mobなら優先を奪わない
        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_() && cur != focusTarget && isValidTarget(cur, teamId)) return;

        // Reached when cur is null, fails m_6084_, is invalid, or is the focus target itself; only
        // the first three overwrite the target. Example: cur null sets focusTarget, while cur ==
        // focusTarget skips m_6710_ and only turns the look.
        if (cur == null || !cur.m_6084_() || !isValidTarget(cur, teamId)) {
            mob.m_6710_(focusTarget);
            mob.m_21561_(true);
        }
        try {
            // Limits of 30 and 30 go to the look control; failures are swallowed so they cannot
            // stop the goal.
            mob.m_21563_().m_24960_(focusTarget, 30f, 30f);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean m_8045_() {
        if (focusUuid == null) return false;
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;

        // 撤退中/奇襲準備中は集中攻撃を続けない
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order == TeamOrders.Order.RETREAT || order == TeamOrders.Order.AMBUSH) return false;

        // ピンが変わった（解除/変更）場合は終了
        LivingEntity current = TeamPingManager.getActiveTargetEntity(teamId);
        if (current == null || !current.m_6084_()) return false;
        // If the pin was cleared or moved to another entity, the goal ends and m_8036_ must pick
        // up the new pin.
        if (!focusUuid.equals(current.m_20148_())) return false;
        if (!isValidTarget(current, teamId)) return false;

        // 視認前提が外れたら終了
        if (requiresVisibility()) {
            if (!DetectionUtil.isSeenBy(mob, current)) return false;
            try {
                TeamPingManager.noteActiveTargetSeen(teamId, current, mob.m_9236_().m_46467_());
            } catch (Throwable ignored) {}
        }

        // 現在ターゲットが有効な別Mobなら終了
        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_() && cur != current && isValidTarget(cur, teamId)) return false;

        // Refreshes the cached reference from the newly resolved entity with the same UUID.
        focusTarget = current;
        return true;
    }

    @Override
    public void m_8037_() {
        if (focusTarget == null) return;

        // 現在ターゲットが無い/無効ならピン対象へ上書き
        LivingEntity cur = mob.m_5448_();
        // The m_8056_ logic repeats each tick, so a target lost or made invalid mid-focus is
        // replaced by the pin again.
        if (cur != null && cur.m_6084_() && cur != focusTarget && isValidTarget(cur, teamId)) return;

        if (cur == null || !cur.m_6084_() || !isValidTarget(cur, teamId)) {
            mob.m_6710_(focusTarget);
            mob.m_21561_(true);
        }

        // 視点もターゲットへ向ける
        try {
            mob.m_21563_().m_24960_(focusTarget, 30f, 30f);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        focusTarget = null;
        // A null focusUuid makes m_8045_ return false until m_8036_ caches a new pin.
        focusUuid = null;
    }

    private boolean requiresVisibility() {
        try {
            return TeamConfig.COMMON.pingFocusRequiresVisibility.get();
        } catch (Throwable ignored) {
            // When the setting cannot be read, sight is required.
            return true;
        }
    }

    private boolean isValidTarget(LivingEntity target, int teamId) {
        // The same filter checks both the pinned entity and the mob's current target, returning
        // false on the first exclusion.
        if (target == null || !target.m_6084_()) return false;

        // Creative/spectator players are not valid combat targets.
        if (target instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;

            // Revive: downed players should not be targeted by mob goals.
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
        }

        // Never target suppression dummy entities.
        if (SuppressionDummyUtil.isSuppressionDummy(target)) return false;

        // Example: for teamId 3 the own-team dummy id is -(3 + 1) = -4, so a target with team -4
        // is rejected; 0 means unteamed.
        final int targetTeam = TeamManager.getTeamId(target.m_20148_());

        // Peek/suppression dummy of own team: never attack
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;

        // 特殊チーム(SUPPRESSION_TEAM_ID)は除外
        if (targetTeam == TeamSuppressionGoal.SUPPRESSION_TEAM_ID) return false;

        // 自チームは除外
        if (targetTeam == teamId) return false;

        // 同盟は除外（ただしSECRET_HOSTILEは許可）
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)) {
            // Reached only for teamed targets, so unteamed ones never consult AllianceManager;
            // allied teams pass only when marked secret-hostile.
            if (!AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
        }

        // preventPassiveTargeting 有効時は無所属を対象外
        try {
            // With the setting on, unteamed targets are excluded; if it cannot be read, they are
            // allowed.
            if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) return false;
        } catch (Throwable ignored) {}

        return true;
    }
}
