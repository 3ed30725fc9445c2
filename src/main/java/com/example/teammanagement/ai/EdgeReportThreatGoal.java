/*
 * Lets a team's EDGE-role mob spot a hostile entity and carry a directional warning back to its
 * player leader. The check method first uses a stored emergency position if one exists. Otherwise
 * it looks at the mob's current target, then scans nearby entities for the nearest valid, seen
 * threat, and snapshots its position, name and team into fields. The next method drops the mob's
 * target and paths to the leader, and the per-tick method keeps following. On arrival, sendCue
 * shows the leader a compass bearing and distance, records the report with the team orders, and
 * stamps the cooldown tick into the mob's persistent data.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.EdgeEmergencyUtil;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** EDGE role: if realLeaderMode + edgeReport enabled, detect LOS enemy and report to leader with cooldown. */
public class EdgeReportThreatGoal extends Goal {
    private final Mob mob;
    /**
     * Set by the check method on every call that gets past the leader lookup. Nulled when the goal
     * stops.
     */
    private ServerPlayer leader;
    /**
     * Snapshot of the threat taken when the check passes. sendCue reports this fixed position even
     * if the threat has since moved.
     */
    private Vec3 threatPos;
    private String threatName;
    private int threatTeam;

    private long lastReportTick;
    /**
     * True from start until stop; the continue check returns false once it is cleared.
     */
    private boolean active;
    /**
     * Registers the move, look and target flags with the goal.
     */
    public EdgeReportThreatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    /**
     * Decides whether an entity counts as an enemy for team myTeam. Example: for team 3, an entity
     * whose team id is -4 is ignored by the negated-id rule. So are same-team entities, and allies
     * not marked secretly hostile.
     */
    private boolean isValidThreat(LivingEntity e, int myTeam) {
        if (e instanceof Player p) {
            if (p.m_5833_() || p.m_7500_()) return false;
        }
        if (SuppressionDummyUtil.isSuppressionDummy(e)) return false;
        int theirTeam = TeamManager.getTeamId(e.m_20148_());
        if (myTeam > 0 && theirTeam == -(myTeam+1)) return false;
        if (theirTeam == myTeam) return false;
        if (theirTeam != 0 && AllianceManager.isAllied(myTeam, theirTeam) && !AllianceManager.isSecretHostile(myTeam, theirTeam))
            return false;
        // Team id 0 marks an entity with no team. With preventPassiveTargeting on, these are never
        // reported.
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && theirTeam == 0) {
            if (TeamConfig.COMMON.debug.get())
                TeamManagementMod.LOGGER.debug("[EdgeReport] {} ignoring non-team entity {} (prevent_passive_targeting=true)",
                    mob.m_7755_().getString(), e.m_7755_().getString());
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.realLeaderMode.get()) return false;
        if (!TeamConfig.COMMON.edgeReportEnabled.get()) return false;
        UUID me = mob.m_20148_();
        if (TeamManager.getRole(me) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(me);
        if (teamId <= 0) return false;
        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEnt instanceof ServerPlayer)) return false;
        leader = (ServerPlayer) leaderEnt;

        // Stored emergency position takes precedence
        LivingEntity existing = mob.m_5448_();
        // An emergency returns before the order and cooldown checks, so it is reported even while
        // a team order is active or the cooldown is running.
        try {
            if (EdgeEmergencyUtil.hasEmergency(mob)) {
                CompoundTag tag = mob.getPersistentData();
                double ex = tag.m_128459_("tm_edge_emergency_x");
                double ey = tag.m_128459_("tm_edge_emergency_y");
                double ez = tag.m_128459_("tm_edge_emergency_z");
                if (!Double.isNaN(ex) && !Double.isNaN(ey) && !Double.isNaN(ez)) {
                    threatPos = new Vec3(ex, ey, ez);
                    threatName = tag.m_128441_("tm_edge_emergency_name") ? tag.m_128461_("tm_edge_emergency_name") : "";
                    // The team read has its own guard, so a failure here falls back to team 0
                    // instead of dropping the emergency.
                    try { threatTeam = tag.m_128451_("tm_edge_emg_team"); } catch (Throwable ignored) { threatTeam = 0; }
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        // Skip if team order active or cooldown not passed
        try {
            TeamOrders.Order cur = TeamOrders.getOrder(teamId);
            if (cur != TeamOrders.Order.NONE) return false;
        } catch (Throwable ignored) {}
        Level level = mob.m_9236_();
        long now = level.m_46467_();
        long lastRep = mob.getPersistentData().m_128454_("tm_edge_last_report");
        long cd = TeamConfig.COMMON.edgeReportCooldownTicks.get();
        // Example: cd=200, now=1000 and a last report at 900 give 100 < 200, so the goal is
        // blocked unless the team has a lookout order. A cd of 0 or less disables the cooldown.
        if (cd > 0 && (now - lastRep) < cd) {
            // Permit LOOKOUT override
            try { LookoutManager.LookoutOrder lo = LookoutManager.get(teamId); if (lo == null) return false; } catch (Throwable ignore) { return false; }
        }
        // The mob's current target is preferred over a fresh scan, but only if it is alive, valid
        // and seen.
        if (existing != null && existing.m_6084_() && isValidThreat(existing, teamId)) {
            boolean seen = DetectionUtil.isSeenBy(mob, existing);
            if (seen) {
                threatPos = existing.m_20182_();
                threatName = existing.m_5446_().getString();
                threatTeam = TeamManager.getTeamId(existing.m_20148_());
                return true;
            }
        }

        // Searches a box grown by 64 blocks around the mob.
        if (level instanceof ServerLevel server) {
            double r = 64.0D;
            AABB aabb = mob.m_20191_().m_82400_(r);
            boolean useCache = false;
            try { useCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useCache = false; }
            List<LivingEntity> others = useCache
                    ? TickEntityQueryCache.getLiving(server,
                        mob.m_20182_(), r,
                        16,
                        512)
                    : server.m_6443_(LivingEntity.class, aabb, le -> le != mob && le.m_6084_());
            LivingEntity best = null; double bestDist = Double.MAX_VALUE;
            for (LivingEntity e : others) {
                if (e == null || !e.m_6084_() || e == mob) continue;
                // Cached results are held to the same box the direct query uses, so both paths
                // consider the same region.
                if (useCache && !e.m_20191_().m_82381_(aabb)) continue;
                if (!isValidThreat(e, teamId)) continue;
                boolean seen = DetectionUtil.isSeenBy(mob, e);
                if (!seen) continue;
                // Only the smallest distance matters, so the loop keeps the nearest seen valid
                // threat.
                double d = mob.m_20280_(e); if (d < bestDist) { bestDist = d; best = e; }
            }
            if (best != null) {
                threatPos = best.m_20182_();
                threatName = best.m_5446_().getString();
                threatTeam = TeamManager.getTeamId(best.m_20148_());
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        active = true;
        // Drops any combat target so the mob travels to the leader instead of fighting.
        mob.m_6710_(null);
        // Clear emergency flags once consumed
        try {
            if (EdgeEmergencyUtil.hasEmergency(mob)) {
                EdgeEmergencyUtil.clearEmergency(mob);
                // Also clear stored coords/name
                CompoundTag tag = mob.getPersistentData();
                tag.m_128473_("tm_edge_emergency_x");
                tag.m_128473_("tm_edge_emergency_y");
                tag.m_128473_("tm_edge_emergency_z");
                if (tag.m_128441_("tm_edge_emergency_name")) tag.m_128473_("tm_edge_emergency_name");
            }
        } catch (Throwable ignored) {}
        double arrival = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        // Stop any running lookout goal so the mob can move to the leader
        try {
            for (WrappedGoal wg : mob.f_21345_.m_148105_()) {
                Goal g = wg.m_26015_();
                if (g instanceof TeamLookoutGoal tlg) {
                    tlg.m_8041_();
                }
            }
        } catch (Throwable ignored) {}
        // If the mob is already within the arrival radius, the cue is sent at once. The goal stops
        // in the same call and no path is started.
        if (mob.m_20270_(leader) <= arrival) { sendCue(); m_8041_(); return; }
        mob.m_21573_().m_5624_(leader, 1.3D);
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
    // A removed leader ends the goal without a cue, and no cooldown stamp is written.
    if (leader == null || leader.m_213877_()) return false;
        return true; // tick() sends the cue on arrival, then ends the goal
    }

    @Override
    public void m_8037_() {
        if (leader == null) return;
    // The path is reissued every tick because the leader may keep moving.
    mob.m_21563_().m_148051_(leader);
        mob.m_21573_().m_5624_(leader, 1.3D);
        // Safety: ensure no combat target while reporting
        if (mob.m_5448_() != null) mob.m_6710_(null);
        double arrival = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        if (mob.m_20270_(leader) <= arrival) {
            sendCue();
            m_8041_();
        }
    }

    /**
     * Bearing and distance are measured from the leader's position at arrival and ignore height.
     * Example: dx=30, dz=-40 gives 50m and about 37 degrees, so the message reads "Threat NE
     * (50m): name". The name part is left off when the name is empty.
     */
    private void sendCue() {
    if (leader == null || leader.m_213877_() || threatPos == null) return;
        Vec3 lp = leader.m_20182_();
        double dx = threatPos.f_82479_ - lp.f_82479_, dz = threatPos.f_82481_ - lp.f_82481_;
        double dist = Math.sqrt(dx*dx + dz*dz);
        String dir = dirFrom(dx, dz);
        String msg = "Threat " + dir + " (" + (int)dist + "m)" + (threatName != null && !threatName.isEmpty() ? ": " + threatName : "");
        leader.m_5661_(Component.m_237113_(msg), true);
        long now = mob.m_9236_().m_46467_();
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.reportThreat(teamId, threatPos, threatName, now, null);
        // This stamp is what the cooldown check compares against on later calls.
        mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        // Clear existing LOOKOUT order after report
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) {
                LookoutManager.clear(teamId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Negative z maps to N and positive x to E. Each sector spans 45 degrees centred on its
     * heading. Example: 350 degrees gives floor(372.5/45)=8, and 8&7=0, so it wraps to N.
     */
    private static String dirFrom(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360;
        // 8-direction compass N, NE, E, SE, S, SW, W, NW
        int idx = (int)Math.floor((ang + 22.5) / 45.0) & 7;
        switch (idx) {
            case 0: return "N";
            case 1: return "NE";
            case 2: return "E";
            case 3: return "SE";
            case 4: return "S";
            case 5: return "SW";
            case 6: return "W";
            default: return "NW";
        }
    }

    @Override
    public void m_8041_() {
        // Stops navigation and clears the snapshot; a null leader makes later tick calls return
        // early.
        active = false;
        mob.m_21573_().m_26573_();
        leader = null; threatPos = null; threatName = null;
    }
}
