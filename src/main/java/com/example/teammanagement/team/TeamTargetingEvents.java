/*
 * Forge handler, run at highest priority, that decides whether a mob taking a new target may keep
 * it, based on the team ids TeamManager gives for both sides. The checks run in a fixed order and
 * most of them return early. Bleeding-out players are refused first. Mobs with team 0 are left
 * alone. Then come the team's own armor stand, teammates, allies, the Integer.MIN_VALUE team,
 * ReactionController's reaction window and the configurable block on unaffiliated targets.
 * Whatever reaches the end is allowed unchanged.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.ReactionController;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TeamTargetingEvents {

    private TeamTargetingEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // 只处理服务端
        if (event.getEntity().m_9236_().m_5776_()) return;

        // 只处理生物目标切换
        if (!(event.getEntity() instanceof Mob mob)) return;

        LivingEntity newTarget = event.getNewTarget();
        // A null new target means the mob is dropping its target, which is never blocked here.
        if (newTarget == null) return;

        // Never allow targeting players who are bleeding-out: treat them like non-existing.
        if (newTarget instanceof Player pl) {
            // This runs before any team lookup, so a bleeding-out player is refused even by mobs
            // with team 0.
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) {
                event.setCanceled(true);
                return;
            }
        }

        // mob 所属
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        if (mobTeam == 0) return; // 野怪：不介入

        // target 所属：玩家用 UUID；实体用 UUID
        int targetTeam = TeamManager.getTeamId(newTarget.m_20148_());

        // DEBUG: Check if this is a suppression target
        if ("Suppression Target".equals(newTarget.m_7755_().getString()) && 
            TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.debug("[Targeting] DEBUG: Suppression Target UUID={}, targetTeam={}, mobTeam={}", 
                newTarget.m_20148_(), targetTeam, mobTeam);
        }

        // --- 特例：允许射击本方的armorstand（targetTeam = -(mobTeam + 1)）---
        if (targetTeam == -(mobTeam + 1)) {
            // 这是本方的armorstand，允许射击
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] Allowing targeting of team's own suppression armorstand: mobTeam={}, targetTeam={}", mobTeam, targetTeam);
            }
            return; // 不取消，允许targeting
        }

        // --- 阻止队友互相攻击：如果目标和 mob 同队，取消 ---
        if (targetTeam != 0 && targetTeam == mobTeam) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting teammate {}", mob.m_7755_().getString(), newTarget.m_7755_().getString());
            }
            // Cancelling would leave the current target in place. When the mob already holds this
            // teammate as its target, the target is cleared to null instead.
            if (mob.m_5448_() == newTarget) { event.setNewTarget(null); return; } // targeted before joining the team: drop it
            event.setCanceled(true);
            return;
        }

        // --- 阻止同盟互相攻击：如果目标和 mob 同盟，取消 ---
        // 但秘密敌对的同盟除外
        if (targetTeam != 0 && AllianceManager.isAllied(mobTeam, targetTeam)) {
            // This branch does not return, so the later checks still run, even on an event already
            // cancelled here.
            if (!AllianceManager.isSecretHostile(mobTeam, targetTeam)) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting ally {}", mob.m_7755_().getString(), newTarget.m_7755_().getString());
                }
                event.setCanceled(true);
            }
        }
        
        // --- 允许targeting suppression team 的实体 ---
        if (targetTeam == Integer.MIN_VALUE) {
            // 这是suppression team的实体，允许射击
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] Allowing targeting of suppression team entity {}", newTarget.m_7755_().getString());
            }
            return; // 不取消，允许targeting
        }

        // Enforce the reaction window for team mobs.
        if (!ReactionController.canReactToEnemy(mob, newTarget)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] {} delaying reaction to {} (reaction window)", mob.m_7755_().getString(), newTarget.m_7755_().getString());
            }
            event.setCanceled(true);
            return;
        }

        // --- 可配置：是否阻止“被队伍吸走仇恨”的中立生物追打非队伍 ---
        if (TeamConfig.COMMON.preventPassiveTargeting.get()) {
            // A player counts as self-defence only when it is the exact entity returned by
            // mob.m_21188_().
            boolean isSelfDefense =
                    (newTarget instanceof Player p) && (mob.m_21188_() == p);

            // 仅阻止：非自卫且目标不属于任何队伍
            if (!isSelfDefense && targetTeam == 0) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting non-team entity {}", 
                        mob.m_7755_().getString(), newTarget.m_7755_().getString());
                }
                event.setCanceled(true);
                return;
            }
        }

        // 其余情况：不干预（玩家、其它队伍、虚拟队都允许）
    }
}
