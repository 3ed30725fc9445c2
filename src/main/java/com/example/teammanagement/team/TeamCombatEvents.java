/*
 * Forge event handlers that turn a lethal hit or death on an eligible entity into a downed state
 * instead of death, apply the same-team and alliance damage rules, and clean up team state when a
 * member really dies. Damage first passes through onLivingHurt, which applies the team rules,
 * raises lookout emergencies, subtracts downed HP or starts a downed session. onLivingDeathDowned
 * runs at highest priority and starts the same session for deaths that got past the hurt handler.
 * The persistent flag tm_downed_force_death connects the two: it is set when downed HP runs out,
 * lets one hurt or death through, and is removed when read. onLivingDeath then clears downed
 * state, repairs lookout roles and notifies teammates.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.util.EdgeEmergencyUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 集中放置和队伍/残局相关的战斗事件监听器。
 */
public final class TeamCombatEvents {

    /**
     * Holds only static handlers and is not meant to be instantiated.
     */
    private TeamCombatEvents() {}

    /**
     * 倒地且正在被复活的炮手：冻结其移动。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTickDownedFreeze(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e == null) return;
        if (e.m_9236_().m_5776_()) return; // 仅服务端

        if (!DownedManager.isEnabled()) return;

        // 仅针对炮手 tag
        if (!e.m_6095_().m_204039_(DownedManager.PILLAGER_GUNNER_TAG)) return;

        // 倒地且正在被复活/读条时：禁止移动
        if (!DownedManager.isDowned(e)) return;
        // If reading the game time fails, now stays 0 and the revive check runs against tick 0.
        long now = 0L;
        try { now = e.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        // A downed gunner that nobody is reviving is not frozen and keeps moving normally.
        if (!ReviveManager.isBeingRevived(e.m_20148_(), now)) return;

        if (e instanceof Mob m) {
            try { DownedManager.applyReviveFreezeSpeed(m, true); } catch (Throwable ignored) {}
            // 停止导航并清空水平移动（保留竖直速度）
            try { m.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            // Each freeze step has its own try, so one failing call does not skip the steps after
            // it.
            try { m.m_21566_().m_24988_(0.0f, 0.0f); } catch (Throwable ignored) {}
            try { m.m_7910_(0.0f); } catch (Throwable ignored) {}
            try {
                Vec3 v = m.m_20184_();
                if (v != null) {
                    // Only the horizontal parts are zeroed, so the entity still falls; a null
                    // motion vector falls back to a full stop.
                    m.m_20334_(0.0, v.f_82480_, 0.0);
                } else {
                    m.m_20334_(0.0, 0.0, 0.0);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 最高优先级：拦截死亡以触发残局（即使其他 mod 的取消优先级更低，也能先接住）。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathDowned(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;
        if (victim.m_9236_().m_5776_()) return;

        // 若其他逻辑已取消死亡，尊重该结果
        if (event.isCanceled()) return;

        if (!DownedManager.isEnabled()) return;
        if (!DownedManager.isEligible(victim)) return;

        // 若开启“笨比必死”，则逃兵/笨比队伍直接死亡，跳过残局流程
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                    return;
                }
                // Team id 0 means no team, and a failed lookup also gives 0, so the dumb-team
                // check is skipped.
                int tid = 0;
                try { tid = TeamManager.getTeamId(victim.m_20148_()); } catch (Throwable ignored) { tid = 0; }
                if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        CompoundTag tag = victim.getPersistentData();
        // onLivingHurt sets this flag when downed HP reaches zero; it lets exactly this death
        // through and is removed, so a later death is judged again.
        if (tag.m_128471_("tm_downed_force_death")) {
            tag.m_128473_("tm_downed_force_death");
            return;
        }
        if (DownedManager.isIllegalRecovery(victim)) {
            // 已判定为非法续命，直接真死
            return;
        }

        // 若没有“倒地”状态但持久化里有残留的倒地会话数据，说明是被外部（指令/其他mod）“续命/洗掉倒地”。
        // 这种情况按非法续命处理，让其后续死亡彻底死透。
        if (!DownedManager.isDowned(victim)
                && DownedManager.hasDownedSessionData(victim)) {
            DownedManager.markIllegalRecovery(victim);
            return;
        }
        if (DownedManager.isDowned(victim)) {
            // 一般不会走到这里（HurtEvent 已拦截），保险起见
            return;
        }

        long now = 0L;
        try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        int downHp = DownedManager.getConfiguredDownedHp();
        int bleed = DownedManager.getConfiguredBleedOutTicks();
        // Example: with a bleed-out of 600 ticks at game time 1000 the session ends at 1600; a
        // setting of 0 or less is raised to 1 tick.
        long until = now + Math.max(1, bleed);
        DownedManager.setDowned(victim, downHp, now, until);

        // 让实体不真正“死亡”走完全流程：血量设为倒地生命值（至少 1 点）并取消事件
        try {
            float max = victim.m_21233_();
            float v = Math.max(1, downHp);
            // Health is clamped into the range from 1 to max health: downed HP 5 with max 20 gives
            // 5, downed HP 0 gives 1, and downed HP 30 gives 20.
            victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
        } catch (Throwable ignored) {}

        // Because the event is now canceled, the isCanceled check in onLivingDeath skips it and
        // the entity keeps its team state.
        event.setCanceled(true);
    }

    /**
     * 友伤/联盟互打规则、哨兵紧急信号以及倒地拦截。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        // ---------------------------------------------------------------------
        // 友伤 / 联盟互打规则
        // ---------------------------------------------------------------------
        DamageSource src = event.getSource();
        // The attacker is taken from the damage source, falling back to its other entity getter,
        // and a projectile is replaced by the entity it reports when that is non-null, so team
        // checks see the shooter rather than the arrow.
        Entity attacker = src.m_7639_();
        if (attacker == null) {
            attacker = src.m_7640_();
        }
        if (attacker instanceof Projectile proj && proj.m_19749_() != null) {
            attacker = proj.m_19749_();
        }

        LivingEntity attackerLiving = (attacker instanceof LivingEntity le) ? le : null;
        if (attackerLiving != null) {
            // Team id 0 means no team; the rules below treat an unteamed side as having no allies.
            int victimTeam = TeamManager.getTeamId(victim.m_20148_());
            int attTeam = TeamManager.getTeamId(attackerLiving.m_20148_());

            // 哨兵紧急信号：若放哨中的哨兵被非本队、非友好盟友攻击，则记录攻击者位置并触发紧急信号
            if (victimTeam > 0 && TeamManager.getRole(victim.m_20148_()) == TeamRole.EDGE) {
                LookoutManager.LookoutOrder lo = LookoutManager.get(victimTeam);
                if (lo != null && victim.m_20148_().equals(lo.assigned)) {
                    // An attacker with no team (0) is never counted as an allied non-hostile, so
                    // any unteamed attacker raises the emergency.
                    boolean alliedNonHostile = (victimTeam != 0 && attTeam != 0 && AllianceManager.isAllied(victimTeam, attTeam) && !AllianceManager.isSecretHostile(victimTeam, attTeam));
                    if (attTeam != victimTeam && !alliedNonHostile) {
                        CompoundTag tag = victim.getPersistentData();
                        // The attacker's position is written to the victim's persistent tag before
                        // markEmergency runs; the name is written in its own try so a failure
                        // there still raises the emergency.
                        tag.m_128347_("tm_edge_emergency_x", attackerLiving.m_20185_());
                        tag.m_128347_("tm_edge_emergency_y", attackerLiving.m_20186_());
                        tag.m_128347_("tm_edge_emergency_z", attackerLiving.m_20189_());
                        try { tag.m_128359_("tm_edge_emergency_name", attackerLiving.m_5446_().getString()); } catch (Throwable ignored) {}
                        try { EdgeEmergencyUtil.markEmergency(victim); } catch (Throwable ignored) {}
                    }
                }
            }

            // 仅对队伍之间的伤害做限制
            if (victimTeam != 0 && attTeam != 0) {
                if (victimTeam == attTeam) {
                    // 同队：按开关决定是否允许
                    if (!TeamConfig.COMMON.allowFriendlyFire.get()) {
                        event.setCanceled(true);
                        return;
                    }
                } else if (AllianceManager.isAllied(attTeam, victimTeam)) {
                    // 联盟：若存在自动阴谋（隐藏敌对），则一旦发生击中即立即判定背刺；
                    // 否则按联盟友伤开关决定是否允许。
                    if (AllianceManager.isSecretHostile(attTeam, victimTeam)) {
                        // A hit from a secretly hostile ally is reported as a betrayal and the
                        // damage goes through, whatever allianceFriendlyFire says.
                        AllianceManager.autoBetrayDetected(victimTeam, attTeam);
                    } else if (!TeamConfig.COMMON.allianceFriendlyFire.get()) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }

        // The team rules above run even when downed handling is off; everything below applies only
        // to eligible entities.
        if (!DownedManager.isEnabled()) return;
        if (!DownedManager.isEligible(victim)) return;

        // 已处于倒地期：扣减倒地生命值，不让实体继续死亡流程。
        // 仅允许被标记为“倒地致死”（force_death）的伤害放行。
        {
            CompoundTag tag = victim.getPersistentData();
            if (tag.m_128471_("tm_downed_force_death")) {
                // 本轮允许真死，消耗标记
                tag.m_128473_("tm_downed_force_death");
                return;
            }

            // 非法续命实体：不进入倒地，伤害照常放行
            if (DownedManager.isIllegalRecovery(victim)) {
                return;
            }

            // 若开启“笨比必死”，则逃兵/笨比队伍不进入残局，直接走真实死亡
            try {
                if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                    if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                        return;
                    }
                    int tid = 0;
                    try { tid = TeamManager.getTeamId(victim.m_20148_()); } catch (Throwable ignored) { tid = 0; }
                    if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }

            if (DownedManager.isDowned(victim)) {
                // 仍处于倒地期：扣减“倒下生命值”，降为 0 时真正死亡。
                int curHp = DownedManager.getDownedHp(victim);
                int dmg = 0;
                try {
                    float amt = event.getAmount();
                    // Damage is rounded up, so a hit of 2.3 costs 3 downed HP and any positive hit
                    // costs at least 1.
                    if (amt > 0f) dmg = (int) Math.ceil(amt);
                } catch (Throwable ignored) {
                }

                if (dmg <= 0) {
                    // 非正伤害：直接取消（保持倒地状态）
                    event.setCanceled(true);
                    return;
                }

                // Example: downed HP 5 and a hit of 3 leave 2, and the session keeps its original
                // start and end ticks; a hit of 5 gives 0 and goes on to real death.
                int nextHp = curHp - dmg;
                if (nextHp > 0) {
                    DownedManager.setDowned(victim, nextHp,
                            DownedManager.getDownedStartTick(victim),
                            DownedManager.getDownedUntilTick(victim));

                    // 取消伤害：不进入原版死亡流程（血量同步为倒地生命值，至少 1 点）
                    try {
                        float max = victim.m_21233_();
                        float v = Math.max(1, nextHp);
                        victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                    } catch (Throwable ignored) {}

                    event.setCanceled(true);
                    return;
                }

                // nextHp <= 0：本次必须真死
                tag.m_128379_("tm_downed_force_death", true);
                // 一次性标记，后续伤害不再走倒地扣血
                DownedManager.setIllegalRecovery(victim, true);
                DownedManager.clearDowned(victim);

                // 尝试让原版死亡判定命中，走真死流程
                try {
                    // The amount is raised to at least current health plus 9999, so this hit goes
                    // past any remaining health.
                    event.setAmount(Math.max(event.getAmount(), victim.m_21223_() + 9999f));
                } catch (Throwable ignored) {}
                return;
            }
        }

        try {
            float hp = victim.m_21223_();
            float amt = event.getAmount();
            // Reaching here means the entity is not downed; only a hit that would bring health to
            // zero or below starts a session, so health 4 with damage 4 triggers and damage 3.9
            // does not.
            if (amt > 0f && (hp - amt) <= 0f) {
                // 如果 DownedManager 并未认为它处于倒地，但持久化里仍保存着倒地会话数据，
                // 则倒地状态已被外部清除，按非法续命处理。
                if (!DownedManager.isDowned(victim) && DownedManager.hasDownedSessionData(victim)) {
                    DownedManager.markIllegalRecovery(victim);
                    return;
                }

                // 处于非法续命黑名单的实体：永远不进入倒地，让其后续死亡走真实死亡。
                if (DownedManager.isIllegalRecovery(victim)) {
                    return;
                }

                long now = 0L;
                try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}

                // 真正开始倒地
                int downHp = DownedManager.getConfiguredDownedHp();
                int bleed = DownedManager.getConfiguredBleedOutTicks();
                long until = now + Math.max(1, bleed);
                DownedManager.setDowned(victim, downHp, now, until);

                // 取消伤害：不进入原版死亡流程（血量设为倒地生命值，至少 1 点）
                try {
                    float max = victim.m_21233_();
                    float v = Math.max(1, downHp);
                    victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                } catch (Throwable ignored) {}

                // Cancelling the lethal hit means no death event follows from it, which leaves
                // onLivingDeathDowned as the fallback for deaths that skip this handler.
                event.setCanceled(true);
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 队伍成员死亡：清理倒地状态、修复哨兵、重置放哨令。
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        // Deaths canceled by onLivingDeathDowned are skipped here, so downed entities keep their
        // team records.
        if (event.isCanceled()) return;

        int teamId = TeamManager.getTeamId(dead.m_20148_());
        if (teamId == 0) return;

        // 若队友在倒地状态下死亡（倒地致死时倒地状态已先清除，只留非法续命标记）：清理倒地状态，并通知同维度队友关闭其倒地遮罩。
        try {
            if (DownedManager.isEnabled() && DownedManager.isEligible(dead)
                    && (DownedManager.isDowned(dead) || DownedManager.isIllegalRecovery(dead))) {
                DownedManager.clearDowned(dead);
                try {
                    MinecraftServer server = dead.m_9236_().m_7654_();
                    if (server != null) {
                        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                            // Only teammates in the same level as the dead entity get the cover
                            // message.
                            if (sp != null
                                    && TeamManager.getTeamId(sp.m_20148_()) == teamId
                                    && sp.m_9236_() == dead.m_9236_()) {
                                NetworkHandler.sendTo(sp, new S2CDownedCoverPos(dead.m_19879_(), false, 0.0, 0.0, 0.0));
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // The role is read before handleEntityDeath runs, so the edge check uses the role held at
        // death whatever that call changes.
        TeamRole deadRole = TeamManager.getRole(dead.m_20148_());
        boolean wasEdge = deadRole == TeamRole.EDGE;
        TeamManager.handleEntityDeath(dead);

        if (wasEdge && TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            // Edges are repaired only when automatic leader and edge assignment is on.
            TeamManager.repairEdges(teamId);
        }

        // 放哨者死亡：清除本队放哨令
        var lo = LookoutManager.get(teamId);
        // The order is cleared only if the dead entity was the assigned lookout.
        if (lo != null && dead.m_20148_().equals(lo.assigned)) {
            LookoutManager.clear(teamId);
            // 给全队提示放哨已失去
            if (dead.m_9236_() instanceof ServerLevel sl) {
                var server = sl.m_7654_();
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    // Unlike the cover message, this one goes to every online teammate in any
                    // level.
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud("Lookout lost"));
                    }
                }
            }
        }
    }

    /**
     * 玩家重生后交由 TeamManager 处理。
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Only server players are passed on to TeamManager.
        if (player instanceof ServerPlayer sp) {
            TeamManager.onPlayerRespawn(sp);
        }
    }
}
