/*
 * Sends an EDGE-role mob of a player-led team back to that player with the message "No enemy
 * found." once it is idle and far away. The check method rejects the mob when it is downed or
 * reviving, has a target or emergency, holds the lookout, or its team has an order, and it stores
 * the player in leader. Each tick the mob looks at the leader and moves toward it through
 * NavLimiter until it is inside the arrival radius. It then sends the message, stamps the report
 * time and clears leader.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.EdgeEmergencyUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** EDGE role: after scouting with no enemy found, walk back to the player leader and report "No enemy found.". */
public class EdgeClearReportGoal extends Goal {
    private final Mob mob;
    /**
     * Set only by the check method and nulled on arrival or stop; the tick method relies on it
     * being non-null.
     */
    private ServerPlayer leader;

    public EdgeClearReportGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        UUID me = mob.m_20148_();
        if (TeamManager.getRole(me) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(me);
        if (teamId <= 0) return false;
        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEnt instanceof ServerPlayer sp)) return false;
        // Any failure of the downed check is swallowed and treated as not downed.
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        if (mob.m_5448_() != null || EdgeEmergencyUtil.hasEmergency(mob)) return false;
        if (LookoutManager.isAssignedTo(teamId, me)) return false;
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE) return false;
        long now = mob.m_9236_().m_46467_();
        // With a 600-tick cooldown and a report stamped at 1000, the goal stays off until now
        // reaches 1600.
        if (now - mob.getPersistentData().m_128454_("tm_edge_last_report") < TeamConfig.COMMON.edgeReportCooldownTicks.get()) return false;
        if (mob.m_20270_(sp) <= TeamConfig.COMMON.edgeReportMinDistance.get()) return false;
        leader = sp;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return leader != null && !leader.m_213877_() && mob.m_5448_() == null && !EdgeEmergencyUtil.hasEmergency(mob);
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_148051_(leader);
        if (mob.m_20270_(leader) <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
            leader.m_5661_(Component.m_237113_("No enemy found."), true);
            mob.getPersistentData().m_128356_("tm_edge_last_report", mob.m_9236_().m_46467_());
            // Nulling leader makes the continuation check fail, so the goal ends after this
            // report.
            leader = null;
            return;
        }
        NavLimiter.maybeMoveTo(mob, leader.m_20185_(), leader.m_20186_(), leader.m_20189_(), 1.3D);
    }

    @Override
    public void m_8041_() {
        leader = null;
        mob.m_21573_().m_26573_();
    }
}
