/*
 * Builds a target goal whose filter decides which living entities a team mob may pick, and pings
 * the mob's team when the goal's m_8056_ runs. One predicate is made per mob. It first applies
 * vetoes that depend only on the owner: handing off to vanilla targeting, the reviving-lock tag,
 * the raid-prep hold and lookout duty. It then splits by target kind. Players pass team, alliance,
 * optional detection and FoV checks, and mobs pass team, alliance and optional FoV checks, while
 * anything else is rejected. Two reflective hooks are resolved lazily, once per class, and shared
 * by all instances.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.RaidPrepHold;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

public class TeamEnemyTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {

    /**
     * Set only after both lookups have been tried, so true means the two Method fields below will
     * not change again; volatile lets the unlocked first check in resolveSA see their writes.
     */
    private static volatile boolean saResolved = false;
    /**
     * Stays null when the stealth class or method is absent; the player branch then skips the
     * detection check instead of failing.
     */
    private static Method mCanDetectPlayer = null;
    private static Method mIsTargetInFov = null;

    /**
     * Double-checked locking: the fast path returns without locking once resolved, and the second
     * check inside the lock stops two threads from both doing the lookups. Each lookup has its own
     * try, so one missing class does not stop the other from being found.
     */
    private static void resolveSA() {
        if (saResolved) return;
        synchronized (TeamEnemyTargetGoal.class) {
            if (saResolved) return;
            try {
                Class<?> cStealth = Class.forName("com.example.soundattract.event.StealthDetectionEvents");
                mCanDetectPlayer = cStealth.getMethod("canMobDetectPlayer", Mob.class, Player.class);
            } catch (Throwable ignored) {}
            try {
                Class<?> cFov = Class.forName("com.example.soundattract.event.FovEvents");
                mIsTargetInFov = cFov.getMethod("isTargetInFov", Mob.class, Entity.class, boolean.class);
            } catch (Throwable ignored) {}
            saResolved = true;
        }
    }

    private static Predicate<LivingEntity> makePredicate(Mob owner) {
        // Returning false means the entity is not a candidate; an exception in any guarded check
        // is swallowed and that check counts as passed.
        return target -> {

            // Do not alter vanilla/other-mod AI targeting for mobs we don't actively control.
            try {
                if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return false;
            } catch (Throwable ignored) {}

            // While reviving, suppressions should not target other mobs.
            try {
                if (owner.m_19880_().contains("tm_reviving_lock")) return false;
            } catch (Throwable ignored) {}

            // Raid preparation hold: non-Edge members stop hunting.
            {
                // These vetoes run before the target null check because they read only the owner;
                // team 0 means unteamed, so an unteamed owner skips both the hold and the lookout
                // checks.
                int myTeamEarly = TeamManager.getTeamId(owner.m_20148_());
                if (myTeamEarly != 0) {
                    if (RaidPrepHold.shouldSuppressAttacks(myTeamEarly)
                            && TeamManager.getRole(owner.m_20148_()) != TeamRole.EDGE) {
                        return false;
                    }
                    // LOOKOUT: the assigned Edge stands down entirely from world targeting.
                    LookoutManager.LookoutOrder lo = LookoutManager.get(myTeamEarly);
                    if (lo != null) {
                        try {
                            // Only the Edge whose UUID equals the lookout's assigned UUID stands
                            // down; other Edges keep targeting.
                            if (TeamManager.getRole(owner.m_20148_()) == TeamRole.EDGE
                                    && lo.assigned != null && lo.assigned.equals(owner.m_20148_())) {
                                return false;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }

            if (target == null || target == owner) return false;

            if (target instanceof Player pl) {
                if (pl.m_5833_() || pl.m_7500_()) return false;

                // An unteamed owner (0) applies no team filter to players, and an unteamed player
                // is never excluded by team here.
                int myTeam = TeamManager.getTeamId(owner.m_20148_());
                int playerTeam = TeamManager.getTeamId(pl.m_20148_());

                // 同盟・味方チームのプレイヤーはターゲットにしない。
                // ただし秘密裏に敵対(secretHostile) している場合は許可する。
                if (myTeam != 0 && playerTeam != 0) {
                    if (AllianceManager.isAllied(myTeam, playerTeam)) {
                        if (!AllianceManager.isSecretHostile(myTeam, playerTeam)) return false;
                    } else if (playerTeam == myTeam) {
                        return false;
                    }
                } else if (myTeam != 0 && playerTeam == myTeam) {
                    return false;
                }

                // Only an explicit Boolean false rejects, so a missing hook, a thrown exception or
                // a non-Boolean result lets the player through.
                resolveSA();
                if (mCanDetectPlayer != null) {
                    try {
                        Object ok = mCanDetectPlayer.invoke(null, owner, pl);
                        if (ok instanceof Boolean b && !b) return false;
                    } catch (Throwable ignored) {}
                }

                // FoV check
                try {
                    // If DetectionUtil throws, the player is still accepted.
                    boolean fov = DetectionUtil.isTargetInFov(owner, pl);
                    if (!fov) return false;
                } catch (Throwable ignored) {}

                return true;
            }

            if (target instanceof Mob other) {
                // Example: myTeam 2 and otherTeam 0 is rejected by the first test; myTeam 0 and
                // otherTeam 0 is rejected by the equality test, so an unteamed owner only targets
                // teamed mobs; myTeam 0 and otherTeam 5 goes on to the alliance check.
                int myTeam = TeamManager.getTeamId(owner.m_20148_());
                int otherTeam = TeamManager.getTeamId(other.m_20148_());

                if (myTeam != 0 && otherTeam == 0) return false;
                if (otherTeam == myTeam) return false;

                if (AllianceManager.isAllied(myTeam, otherTeam)) {
                    if (!AllianceManager.isSecretHostile(myTeam, otherTeam)) return false;
                }

                resolveSA();
                if (mIsTargetInFov != null) {
                    try {
                        // Boolean.TRUE fills the boolean parameter of the reflected
                        // isTargetInFov(Mob, Entity, boolean); as with the player hook, only a
                        // Boolean false result vetoes.
                        Object inside = mIsTargetInFov.invoke(null, owner, other, Boolean.TRUE);
                        if (inside instanceof Boolean b && !b) return false;
                    } catch (Throwable ignored) {}
                }

                return true;
            }

            // Living entities that are neither players nor mobs are never selected by this goal.
            return false;
        };
    }

    public TeamEnemyTargetGoal(Mob mob) {
        // The predicate is built for this mob because its vetoes read the owner's UUID and tags;
        // with both flags false, visibility is left to the predicate's own checks.
        super(mob, LivingEntity.class, 0, false, false, makePredicate(mob));
    }

    @Override
    public void m_8056_() {
        // The base behaviour runs first so the target it chose is in f_26050_ before the ping
        // logic reads it.
        super.m_8056_();
        try {
            // If the setting cannot be read, no ping is sent.
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return;
        } catch (Throwable ignored) {
            return;
        }
        LivingEntity target = this.f_26050_;
        if (target == null || !target.m_6084_()) return;

        int teamId = TeamManager.getTeamId(this.f_26135_.m_20148_());
        // Non-positive ids are skipped, covering unteamed (0) and negative ids.
        if (teamId <= 0) return;

        // RETREAT/AMBUSH中は即時Pingしない
        try {
            // A failure reading the order or the role setting is ignored, and the ping then goes
            // ahead.
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            if (order == TeamOrders.Order.RETREAT || order == TeamOrders.Order.AMBUSH) return;
        } catch (Throwable ignored) {}

        // 設定が有効なら LEADER/EDGE のみがPingする
        try {
            if (TeamConfig.COMMON.pingOnlyFromLeadersAndEdges.get()) {
                var role = TeamManager.getRole(this.f_26135_.m_20148_());
                if (role != TeamRole.LEADER && role != TeamRole.EDGE) return;
            }
        } catch (Throwable ignored) {}

        TeamPingManager.mobPingSmart(this.f_26135_, target);
    }


}
