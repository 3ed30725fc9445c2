/*
 * Moves a team mob to downed teammates and revives them after a set number of steps. Teammates are
 * mobs that DownedManager marks as downed, or players that PlayerReviveCompat reports as bleeding.
 * The start check runs findTarget on a throttled cadence, and the setup method resets state and
 * clears navigation and aggression. The step method then runs an APPROACH phase, which navigates
 * through NavLimiter until the mob is within reviveRange with line of sight, and a REVIVE phase,
 * which holds a ReviveManager claim, counts progress and broadcasts it. A target qualifies when it
 * is near its stored cover position, or when it is within acquire range, not under recent threat,
 * and this mob is its nearest eligible teammate. Exit paths such as abort, switchTarget and the
 * stop method release the claim, clear the marker strings and send a zero progress packet where
 * needed.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.NbtKeys;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 生物同队救援:当 {@link DownedManager#isEnabled()} 且本生物属于某个队伍时,
 * 寻找同队附近倒地目标,走到 reviveRange 内并执行 reviveTicks 进度的救援,完成后将目标复活(解除击倒)。
 * <p>救援进度是该 mob 本地状态(progress),只在靠近且可救援目标时累积;通过 ReviveManager 的 claim 避免多个 mob 同时救同一目标。
 * 进度展示：通过 S2CReviveProgress 同步给周边玩家,救援结束后发送 0 进度清除。
 * 主开关关闭、不属于队伍或为逃兵/愚笨队时:停止救援并清进度。
 */
public class DownedReviveAllyGoal extends Goal {
    /**
     * APPROACH moves toward the target and may switch targets, REVIVE stands still and counts
     * progress, and losing range or sight in REVIVE drops back to APPROACH.
     */
    private enum Phase { APPROACH, REVIVE }
    private final Mob mob;
    /**
     * Steps left before the next rescan in APPROACH. Setup sets it to 0, so the first step rescans
     * at once, though the switch cooldown still blocks an immediate switch.
     */
    private int scanCooldown = 0;
    /**
     * Throttles findTarget in the start check: while it is positive, each call decrements it and
     * returns false. With an interval of 10, a scan happens once every 11 calls.
     */
    private int findCooldown = 0;
    private LivingEntity target;
    /**
     * Steps spent in REVIVE on the current target. It goes back to 0 whenever range or sight is
     * lost, so a revive must be uninterrupted.
     */
    private int progress = 0;
    /**
     * Last value sent to players, where -1 means nothing was sent yet. Because of -1,
     * resetProgress still sends one 0 packet, while the stop method sends 0 only when this is
     * above 0.
     */
    private int lastSentProgress = -1;

    /**
     * UUID of the target this mob holds a ReviveManager claim on, or null. It is released before
     * it is replaced or cleared.
     */
    private UUID claimedTargetId = null;

    private Phase phase = Phase.APPROACH;
    /**
     * Game time when the current phase began. 0 turns off the APPROACH give-up timeout, since both
     * timeout checks require it above 0; abort sets 0, and a failed time read leaves 0.
     */
    private long phaseStartTick = 0L;
    /**
     * -9999 means the first switch check after abort is never blocked; the start check and setup
     * set it to now instead.
     */
    private long lastTargetSwitchTick = -9999L;

    /**
     * Used only as the fallback scan interval when the config read throws.
     */
    private static final int SCAN_COOLDOWN_TICKS = 10;
    /**
     * Minimum ticks between target switches during APPROACH, measured against
     * lastTargetSwitchTick.
     */
    private static final int SWITCH_COOLDOWN_TICKS = 20;
    /**
     * An APPROACH lasting more than 200 ticks since phaseStartTick ends the attempt; REVIVE has no
     * such limit.
     */
    private static final int GIVE_UP_TICKS = 200;
    /**
     * Speed passed to NavLimiter.maybeMoveTo while closing on the target.
     */
    private static final double APPROACH_SPEED = 1.15D;

    public DownedReviveAllyGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Start check. It rejects when DownedManager is disabled, the mob is itself downed, or its
     * team id is 0 or below. It also rejects a deserter or dumb-team mob when
     * downedDesertersDieInsteadOfDowned is set, and a mob recently hit by a threat. Only after
     * those does it count down findCooldown, run findTarget and store a fresh target with
     * progress, claim and phase reset. A thrown config read skips the role gate.
     */
    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled()) return false;
        if (!mob.m_6084_()) return false;
        // 自己也在倒地状态则不行动
        if (DownedManager.isEligible(mob) && DownedManager.isDowned(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        // 逃兵 / 愚笨队：禁止救援
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(mob.m_20148_()) == TeamRole.DESERTER) return false;
                if (TeamManager.isDumbTeam(teamId)) return false;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        // 刚被威胁攻击时不救援
        int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
        // The threat check runs before the countdown, so findCooldown does not advance while the
        // mob is under threat.
        if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) return false;
        if (findCooldown > 0) {
            findCooldown--;
            return false;
        }
        // Re-armed before scanning, so an empty result still waits a full interval before the next
        // scan.
        findCooldown = getScanIntervalTicks();
        LivingEntity found = findTarget(teamId);
        if (found == null) return false;
        // findTarget already applies the cover and field rules; this adds the team, role and
        // threat checks shared with the continuation and step methods.
        if (!isValidReviveTarget(found, teamId)) return false;
        target = found;
        progress = 0;
        lastSentProgress = -1;
        claimedTargetId = null;
        phase = Phase.APPROACH;
        long now = 0L;
        // If reading the game time throws, now stays 0, which turns off the APPROACH timeout for
        // this attempt.
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        phaseStartTick = now;
        lastTargetSwitchTick = now;
        return true;
    }

    /**
     * 共享判定：目标最近是否被仍存活且有视线（或 32 格内）的攻击者打过，若是则冷却期内视为不可救援。
     * 供 {@link #isValidReviveTarget(LivingEntity, int)}、{@link #isFieldReviveTarget(LivingEntity, int)} 与 {@link #findTarget(int)} 调用。
     */
    private static boolean wasRecentlyHurtAsFieldTarget(LivingEntity t, int hurtCooldown) {
        // A null target counts as hurt, so callers reject it. A threat is active when the last
        // attacker from m_21188_ is present, passes m_6084_, and either side has line of sight or
        // the two are within 32 blocks (1024 squared). Only then does the hurt age matter: with
        // cooldown 40, f_19797_ minus m_21213_ of 30 returns true and 41 returns false. Any
        // exception counts as no threat.
        if (t == null) return true;
        if (hurtCooldown <= 0) return false;

        boolean threatActive = false;
        try {
            final LivingEntity attacker = t.m_21188_();
            threatActive = attacker != null && attacker.m_6084_();
            if (threatActive) {
                double attackerDistSq = Double.MAX_VALUE;
                try { attackerDistSq = attacker.m_20280_(t); } catch (Throwable ignored) { attackerDistSq = Double.MAX_VALUE; }

                boolean hasLineOfSight = false;
                try { hasLineOfSight = attacker.m_142582_(t) || t.m_142582_(attacker); } catch (Throwable ignored) { hasLineOfSight = false; }

                // Either line of sight or distance alone keeps the threat; only both missing
                // clears it, as with an attacker 40 blocks away with no sight either way.
                if (!hasLineOfSight && !(attackerDistSq <= 32.0D * 32.0D)) {
                    threatActive = false;
                }
            }
        } catch (Throwable ignored) {
            threatActive = false;
        }

        if (!threatActive) return false;
        try {
            int last = t.m_21213_();
            return (t.f_19797_ - last) <= hurtCooldown;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Continuation check. It repeats the start gates except the self-downed check and requires the
     * target to still be valid. It ends the goal when, in REVIVE, the squared distance passes 2.5
     * times reviveRange squared, or when APPROACH has run past GIVE_UP_TICKS.
     */
    @Override
    public boolean m_8045_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled()) return false;
        if (target == null || !target.m_6084_()) return false;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        // 逃兵 / 愚笨队：中断救援
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(mob.m_20148_()) == TeamRole.DESERTER) return false;
                if (TeamManager.isDumbTeam(teamId)) return false;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        // 刚被威胁攻击时中断救援
        int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
        if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) return false;

        if (!isValidReviveTarget(target, teamId)) return false;

        double maxDist = getReviveRange();
        // With reviveRange 3.5 the limit is 3.5 * 3.5 * 2.5 = 30.625, about 5.5 blocks. Between
        // 3.5 blocks and that limit the step method falls back to APPROACH instead of the goal
        // ending.
        if (phase == Phase.REVIVE && mob.m_20280_(target) > maxDist * maxDist * 2.5D) return false;

        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        if (phase == Phase.APPROACH && phaseStartTick > 0L && (now - phaseStartTick) > GIVE_UP_TICKS) {
            return false;
        }
        return true;
    }

    /**
     * Setup resets counters and phase but keeps the target stored by the start check; the stop
     * method later replaces the findCooldown of 0 set here.
     */
    @Override
    public void m_8056_() {
        scanCooldown = 0;
        findCooldown = 0;
        progress = 0;
        lastSentProgress = -1;
        claimedTargetId = null;
        phase = Phase.APPROACH;
        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        phaseStartTick = now;
        lastTargetSwitchTick = now;

        // 开始救援时停止当前路径
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}

        // 打上救援锁标记
        try { mob.m_20049_("tm_reviving_lock"); } catch (Throwable ignored) {}

        // 清除 mob 目标与攻击意图
        try {
            mob.m_6710_(null);
            mob.m_21561_(false);
        } catch (Throwable ignored) {}
        try {
            if (mob.m_6117_()) mob.m_5810_();
        } catch (Throwable ignored) {}
    }

    /**
     * Stop. It clears both marker strings, sends a 0 packet if a positive value was shown,
     * releases any claim and resets all state. It also sets findCooldown to at least 20, so the
     * start check waits that long before scanning again.
     */
    @Override
    public void m_8041_() {
        int teamId = 0;
        try { teamId = TeamManager.getTeamId(mob.m_20148_()); } catch (Throwable ignored) { teamId = 0; }

        try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
        // Packets are keyed by the target's entity id, so nothing is sent once target is null.
        if (teamId > 0 && target != null) {
            try {
                int required = getReviveTicks();
                // 发送一次 0 进度以清除显示
                if (lastSentProgress > 0) {
                    lastSentProgress = 0;
                    sendReviveProgress(teamId, 0, required);
                }
            } catch (Throwable ignored) {}
        }

        try {
            if (claimedTargetId != null) {
                ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
            }
        } catch (Throwable ignored) {}
        target = null;
        claimedTargetId = null;
        progress = 0;
        lastSentProgress = -1;
        phase = Phase.APPROACH;
        phaseStartTick = 0L;
        lastTargetSwitchTick = -9999L;
        // For example, a configured interval of 5 becomes 20, while 30 stays 30.
        findCooldown = Math.max(getScanIntervalTicks(), 20);

        // 停止残留导航
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
    }

    /**
     * Per-step driver, and the order matters. Role and threat checks can abort first. The mob's
     * attack target is then cleared and the target revalidated. The APPROACH timeout and periodic
     * rescan run next, and only then do range and line of sight choose between moving, entering
     * REVIVE or falling back.
     */
    @Override
    public void m_8037_() {

        if (target == null) return;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        // 逃兵 / 愚笨队：中断救援
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()
                    && (TeamManager.getRole(mob.m_20148_()) == TeamRole.DESERTER || TeamManager.isDumbTeam(teamId))) {
                abort(teamId);
                return;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        // 刚被威胁攻击时中断救援
        int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
        if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) {
            abort(teamId);
            return;
        }

        // 每 tick 清除 mob 目标/攻击意图
        try {
            // Repeated each step rather than only in setup, so an attack target set after setup is
            // cleared again.
            mob.m_6710_(null);
            mob.m_21561_(false);
        } catch (Throwable ignored) {}
        try {
            if (mob.m_6117_()) mob.m_5810_();
        } catch (Throwable ignored) {}

        if (!isValidReviveTarget(target, teamId)) {
            abort(teamId);
            return;
        }

        if (phase == Phase.APPROACH && phaseStartTick > 0L && (now - phaseStartTick) > GIVE_UP_TICKS) {
            abort(teamId);
            return;
        }

        // 接近阶段定时重新扫描，发现更合适的目标则切换
        if (phase == Phase.APPROACH) {
            scanCooldown--;
            if (scanCooldown <= 0) {
                scanCooldown = getScanIntervalTicks();
                // Example: after a switch at tick 1000, a different target found at tick 1015 is
                // ignored; from tick 1020 a switch is allowed again.
                if ((now - lastTargetSwitchTick) >= SWITCH_COOLDOWN_TICKS) {
                    LivingEntity better = findTarget(teamId);
                    // This is a reference comparison, so finding the same entity again is not a
                    // switch. findTarget returns the nearest qualifying entity, so a switch means
                    // another one is now nearer or newly qualifies.
                    if (better != null && better != target && isValidReviveTarget(better, teamId)) {
                        switchTarget(teamId, better, now);
                        return;
                    }
                }
            }
        }

        double maxDist = getReviveRange();
        double distSq = mob.m_20280_(target);
        double maxDist2 = maxDist * maxDist;

        boolean hasLos = false;
        // Line of sight is required in both phases, so a target within range but out of sight is
        // still approached.
        try { hasLos = mob.m_142582_(target); } catch (Throwable ignored) { hasLos = false; }

        if (phase == Phase.APPROACH) {
            // While out of range or sight, the mob is sent toward the target's position each step.
            // resetProgress sends a 0 packet only the first time, when lastSentProgress is -1 or
            // positive.
            if (distSq > maxDist2 || !hasLos) {
                // 通过 NavLimiter 下达移动指令
                try { NavLimiter.maybeMoveTo(mob, target.m_20185_(), target.m_20186_(), target.m_20189_(), APPROACH_SPEED); } catch (Throwable ignored) {}
                resetProgress(teamId);
                return;
            }

            // Once in range with sight, navigation stops and the code falls through to REVIVE in
            // the same step, so counting starts at once.
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            phase = Phase.REVIVE;
            phaseStartTick = now;
        }

        if (phase == Phase.REVIVE) {
            // Losing range or sight in REVIVE drops the claim and the tm_reviving marker and
            // reverts to APPROACH. The 200-tick timer restarts from now and progress restarts from
            // 0.
            if (distSq > maxDist2 || !hasLos) {
                try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                try {
                    if (claimedTargetId != null) ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
                } catch (Throwable ignored) {}
                claimedTargetId = null;
                phase = Phase.APPROACH;
                phaseStartTick = now;
                resetProgress(teamId);
                return;
            }

            // 看向倒地伙伴
            try { mob.m_21563_().m_24960_(target, 30F, 30F); } catch (Throwable ignored) {}

            // 通过 ReviveManager 占用该目标，占用失败则放弃
            if (claimedTargetId != null && !claimedTargetId.equals(target.m_20148_())) {
                // A claim held on a different entity is released before claiming the current
                // target.
                try { ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId); } catch (Throwable ignored) {}
                claimedTargetId = null;
            }
            if (claimedTargetId == null) {
                // tryClaim is called every step, whether claiming for the first time or confirming
                // an existing claim; a false result aborts the attempt.
                if (!ReviveManager.tryClaim(mob.m_20148_(), target.m_20148_(), now)) {
                    abort(teamId);
                    return;
                }
                claimedTargetId = target.m_20148_();
            } else {
                // 再确认一次占用
                if (!ReviveManager.tryClaim(mob.m_20148_(), claimedTargetId, now)) {
                    abort(teamId);
                    return;
                }
            }

            // Navigation is stopped again each REVIVE step so the mob stays put while counting.
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}

            // 标记正在救援
            try { mob.m_20049_("tm_reviving"); } catch (Throwable ignored) {}

            // Progress counts REVIVE steps; noteActive reports it to ReviveManager along with the
            // current time.
            progress++;
            try { ReviveManager.noteActive(mob.m_20148_(), target.m_20148_(), now, progress); } catch (Throwable ignored) {}
            int required = getReviveTicks();

            // 发送进度给周边玩家
            int clamped = Math.min(progress, Math.max(1, required));
            // 进度为 1 时立即发送，之后约每 4 tick 同步一次，避免每 tick 重复发包。
            if (clamped != lastSentProgress && (clamped <= 1 || (clamped % 4) == 0)) {
                // Worked example with required 10: packets go out at 1, 4 and 8, and 10 is not a
                // multiple of 4, so the display goes from 8 straight to the 0 sent after the
                // revive. If required is 0 or less, clamped is 1 and the revive fires on the first
                // step.
                lastSentProgress = clamped;
                sendReviveProgress(teamId, clamped, required);
            }

            // After completion the goal keeps running with target null; the next step returns at
            // once, and the continuation check then ends the goal.
            if (progress >= required) {
                doRevive();
                try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                try { mob.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
                // The target's UUID is used here; it matches claimedTargetId, because the claim
                // was made or confirmed earlier in this step.
                try { ReviveManager.releaseClaim(mob.m_20148_(), target.m_20148_()); } catch (Throwable ignored) {}
                claimedTargetId = null;
                // 本次救援完成,清进度,选下一个
                resetProgress(teamId);
                target = null;
                phase = Phase.APPROACH;
                phaseStartTick = now;
            }
        }
    }

    /**
     * Zeroes progress and sends one 0 packet when the last sent value is anything other than 0,
     * including -1. Further calls send nothing until a new value has been sent.
     */
    private void resetProgress(int teamId) {
        progress = 0;
        int required = getReviveTicks();
        // 只在需要时清除一次
        if (lastSentProgress != 0) {
            lastSentProgress = 0;
            // With no target there is no entity id to address, but lastSentProgress is still set
            // to 0.
            if (target != null) {
                sendReviveProgress(teamId, 0, required);
            }
        }
    }

    /**
     * Full teardown while the goal may still be running. With target null, the step method returns
     * early and the continuation check ends the goal; the timers are reset as in the stop method.
     */
    private void abort(int teamId) {
        resetProgress(teamId);
        try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
        try {
            if (claimedTargetId != null) ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
        } catch (Throwable ignored) {}
        claimedTargetId = null;
        target = null;
        phase = Phase.APPROACH;
        phaseStartTick = 0L;
        lastTargetSwitchTick = -9999L;
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
    }

    /**
     * Like abort, but the goal continues with the new target. The claim and the tm_reviving marker
     * are dropped, the lock marker is applied again, and both the phase timer and the switch
     * cooldown restart from now.
     */
    private void switchTarget(int teamId, LivingEntity newTarget, long now) {
        resetProgress(teamId);
        try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        try { mob.m_20049_("tm_reviving_lock"); } catch (Throwable ignored) {}
        try {
            if (claimedTargetId != null) ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
        } catch (Throwable ignored) {}
        claimedTargetId = null;
        target = newTarget;
        phase = Phase.APPROACH;
        phaseStartTick = now;
        lastTargetSwitchTick = now;
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
    }

    /**
     * Checks run in order: alive, same team, not recently hurt under threat, the role gate, then
     * the downed state for its kind. A target then passes if it is at its cover spot or passes
     * isFieldReviveTarget, which adds the acquire range and nearest-reviver rules.
     */
    private boolean isValidReviveTarget(LivingEntity t, int teamId) {
        if (t == null || !t.m_6084_()) return false;

        // team must match
        try {
            // A thrown team lookup rejects the target instead of letting it through.
            if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
        } catch (Throwable ignored) {
            return false;
        }

        // recently hurt while a threat is still active: treat as invalid target.
        int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
        if (wasRecentlyHurtAsFieldTarget(t, hurtCooldown)) return false;

        // deserter/dumb team: treat as invalid target.
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                // The role checked is the target's, while the dumb-team test uses the mob's team
                // id, which equals the target's after the team check above.
                if (TeamManager.getRole(t.m_20148_()) == TeamRole.DESERTER) return false;
                if (TeamManager.isDumbTeam(teamId)) return false;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        // player: must be bleeding, and must be at safe spot (unless field revive acquired)
        if (t instanceof Player p) {
            try {
                if (!PlayerReviveCompat.isPlayerBleeding(p)) return false;
            } catch (Throwable ignored) {
                return false;
            }
            // allow if at safe spot, or if it qualifies as a field revive target
            return isTargetAtSafeSpot(p) || isFieldReviveTarget(p, teamId);
        }

        // mob: must be eligible & downed, and must be at safe spot OR a field revive target.
        try {
            if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
        } catch (Throwable ignored) {
            return false;
        }

        boolean safe = isTargetAtSafeSpot(t);
        boolean field = isFieldReviveTarget(t, teamId);
        return safe || field;
    }

    /**
     * A target is at cover when its persistent tag has the has-flag and its position is within 3
     * blocks (9 squared) of the stored coordinates. Players use the tm_bleed_cover keys and other
     * entities the tm_downed_cover keys; any exception gives false.
     */
    private boolean isTargetAtSafeSpot(LivingEntity t) {
        if (t == null) return false;
        try {
            CompoundTag tag = NbtKeys.persistent(t);
            if (t instanceof Player) {
                if (!tag.m_128471_("tm_bleed_cover_has")) return false;
                double x = tag.m_128459_("tm_bleed_cover_x");
                double y = tag.m_128459_("tm_bleed_cover_y");
                double z = tag.m_128459_("tm_bleed_cover_z");
                Vec3 p = new Vec3(x, y, z);
                return t.m_20182_().m_82557_(p) <= 9.0D;
            } else {
                if (!tag.m_128471_("tm_downed_cover_has")) return false;
                double x = tag.m_128459_("tm_downed_cover_x");
                double y = tag.m_128459_("tm_downed_cover_y");
                double z = tag.m_128459_("tm_downed_cover_z");
                Vec3 p = new Vec3(x, y, z);
                return t.m_20182_().m_82557_(p) <= 9.0D;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds one S2CReviveProgress with the target's entity id and sends it to each live player of
     * the server level within 64 blocks (4096 squared) of the target. If the distance read throws,
     * that player still receives the packet.
     */
    private void sendReviveProgress(int teamId, int progress, int required) {
        if (target == null) return;
        // 仅在服务端发送
        if (mob.m_9236_().m_5776_()) return;
        if (mob.m_9236_() instanceof ServerLevel level) {
            int targetId = target.m_19879_();
            S2CReviveProgress msg = new S2CReviveProgress(targetId, progress, required);
            for (ServerPlayer sp : level.m_6907_()) {
                if (sp == null || !sp.m_6084_()) continue;
                try {
                    // 距离过滤：只发给 64 格内的玩家
                    if (sp.m_20280_(target) > 64.0D * 64.0D) continue;
                } catch (Throwable ignored) {}
                NetworkHandler.sendTo(sp, msg);
            }
        }
    }

    /**
     * A player target is handed to PlayerReviveCompat.tryRevivePlayer. A mob target gets
     * DownedManager.clearDowned, then m_21153_ with half of m_21233_ and a floor of 1, so 20 gives
     * 10 and 1.5 gives 1. Both paths then call TeamManager.broadcastSync.
     */
    private void doRevive() {
        if (target == null) return;

        if (target instanceof Player p) {
            PlayerReviveCompat.tryRevivePlayer(p);
            try { TeamManager.broadcastSync(); } catch (Throwable ignored) {}
            return;
        }

        LivingEntity victim = target;
        DownedManager.clearDowned(victim);
        // 复活时恢复 50% 最大血量(至少 1)
        try {
            float max = victim.m_21233_();
            float heal = Math.max(1.0F, max * 0.5F);
            victim.m_21153_(heal);
        } catch (Throwable ignored) {
            // If the first call throws, a second attempt uses 1.
            try { victim.m_21153_(1.0F); } catch (Throwable ignored2) {}
        }
        try { TeamManager.broadcastSync(); } catch (Throwable ignored) {}
    }

    /**
     * Returns the nearest teammate that is either at its cover spot or a field target. A field
     * target is not at cover, is within acquire range, is not under an active recent threat, and
     * has this mob as its nearest eligible reviver. Mobs come from the tick cache or a box query
     * of seek range around this mob, while players come from the level's whole player list.
     * Returns null off a server level or when nothing qualifies.
     */
    private LivingEntity findTarget(int teamId) {
        if (mob.m_9236_() instanceof ServerLevel level) {
            // 扫描范围取配置值，非法时回退 64
            double scan = 64.0D;
            try { scan = TeamConfig.COMMON.downedAllyReviveSeekRange.get(); } catch (Throwable ignored) {}
            // Non-positive, NaN or infinite config values fall back to the defaults so the box and
            // squared-range math stay finite; with acquire 10, the field limit is 100 squared.
            if (scan <= 0.0D || Double.isNaN(scan) || Double.isInfinite(scan)) scan = 64.0D;
            double acquire = 10.0D;
            try { acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get(); } catch (Throwable ignored) {}
            if (acquire <= 0.0D || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0D;

            // 受击冷却：冷却期内仍处于威胁中的目标不作为就地救援目标。
            int hurtCooldown = 40;
            try { hurtCooldown = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get(); } catch (Throwable ignored) {}
            // A negative cooldown becomes 0, which turns off threat filtering for field targets.
            if (hurtCooldown < 0) hurtCooldown = 0;

            // 以本生物位置为中心扫描 seekRange 内的同队倒地目标（怪物/玩家），
            // 在安全点或可就地救援的目标里选最近者。
            AABB box = mob.m_20191_().m_82400_(scan);

            LivingEntity best = null;
            double bestDistSq = Double.MAX_VALUE;

            // 开启性能缓存时，从每 tick 缓存中取附近生物。
            boolean useTickCache = false;
            try {
                useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
            } catch (Throwable ignored) {
                useTickCache = false;
            }

            List<LivingEntity> cachedLiving = null;
            Iterator<Mob> mobIter = Collections.emptyIterator();
            if (useTickCache) {
                // The cache is queried around this mob with radius scan and limits 16 and 512. Its
                // results are then trimmed to the same box the direct query uses.
                int maxEntities = 16;
                int maxProcessed = 512;
                Vec3 seekPos = mob.m_20182_();
                cachedLiving = TickEntityQueryCache.getLiving(level, seekPos, scan, maxEntities, maxProcessed);
            } else {
                // The predicate drops this mob and entities failing m_6084_, the same checks the
                // cache branch repeats for each entity.
                List<Mob> mobs = level.m_6443_(
                        Mob.class,
                        box,
                        candidate -> candidate != null && candidate.m_6084_() && candidate != mob
                );
                mobIter = mobs.iterator();
            }

            // mobs
            if (useTickCache) {
                for (LivingEntity cached : cachedLiving) {
                    if (cached instanceof Mob m) {
                        if (m != mob && m.m_6084_() && m.m_20191_().m_82381_(box)) {
                            if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
                            if (!DownedManager.isEligible(m) || !DownedManager.isDowned(m)) continue;
                            double distSq = mob.m_20280_(m);
                            boolean safe = isTargetAtSafeSpot(m);
                            boolean field = false;
                            // Field checks run only for mobs that are not at cover and are within
                            // acquire range; mobs at cover qualify anywhere in the scan box.
                            if (!safe && distSq <= acquire * acquire) {
                                // 攻击者仍存活且有视线或在 32 格内时视为威胁仍在
                                boolean threatActive = false;
                                try {
                                    final LivingEntity attacker = m.m_21188_();
                                    threatActive = attacker != null && attacker.m_6084_();
                                    if (threatActive) {
                                        double attackerDistSq = Double.MAX_VALUE;
                                        try { attackerDistSq = attacker.m_20280_(m); } catch (Throwable ignored) { attackerDistSq = Double.MAX_VALUE; }

                                        boolean hasLineOfSight = false;
                                        try { hasLineOfSight = attacker.m_142582_(m) || m.m_142582_(attacker); } catch (Throwable ignored) { hasLineOfSight = false; }

                                        if (!hasLineOfSight && !(attackerDistSq <= 32.0 * 32.0)) threatActive = false;
                                    }
                                } catch (Throwable ignored) {
                                    threatActive = false;
                                }

                                // Mirrors wasRecentlyHurtAsFieldTarget: field is allowed when the
                                // cooldown is 0, the threat is gone, or more than hurtCooldown has
                                // passed. With cooldown 40, an elapsed 40 still blocks and 41
                                // allows; a thrown read allows.
                                if (hurtCooldown > 0 && threatActive) {
                                    try {
                                        int last = m.m_21213_();
                                        field = (m.f_19797_ - last) > hurtCooldown;
                                    } catch (Throwable ignored) {
                                        field = true;
                                    }
                                } else {
                                    field = true;
                                }
                                // 分工优化：只有离目标最近的有效救援者，才允许在 acquire 范围内就地救援。
                                if (field) {
                                    // The nearest-reviver scan runs only after the cheaper checks
                                    // pass.
                                    field = isClosestEligibleReviverFor(m, teamId, acquire);
                                }
                            }
                            if (safe || field) {
                                // Strict less-than keeps the earlier candidate when distances tie.
                                if (distSq < bestDistSq) {
                                    bestDistSq = distSq;
                                    best = m;
                                }
                            }
                        }
                    }
                }
            } else {
                // Same rules as the cached branch; the box query has already dropped this mob and
                // entities failing m_6084_.
                while (mobIter.hasNext()) {
                    Mob m = mobIter.next();
                    if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
                    if (!DownedManager.isEligible(m) || !DownedManager.isDowned(m)) continue;
                    double distSq = mob.m_20280_(m);
                    boolean safe = isTargetAtSafeSpot(m);
                    boolean field = false;
                    if (!safe && distSq <= acquire * acquire) {
                        // 攻击者仍存活且有视线或在 32 格内时视为威胁仍在
                        boolean threatActive = false;
                        try {
                            final LivingEntity attacker = m.m_21188_();
                            threatActive = attacker != null && attacker.m_6084_();
                            if (threatActive) {
                                double attackerDistSq = Double.MAX_VALUE;
                                try { attackerDistSq = attacker.m_20280_(m); } catch (Throwable ignored) { attackerDistSq = Double.MAX_VALUE; }

                                boolean hasLineOfSight = false;
                                try { hasLineOfSight = attacker.m_142582_(m) || m.m_142582_(attacker); } catch (Throwable ignored) { hasLineOfSight = false; }

                                if (!hasLineOfSight && !(attackerDistSq <= 32.0 * 32.0)) threatActive = false;
                            }
                        } catch (Throwable ignored) {
                            threatActive = false;
                        }

                        if (hurtCooldown > 0 && threatActive) {
                            try {
                                int last = m.m_21213_();
                                field = (m.f_19797_ - last) > hurtCooldown;
                            } catch (Throwable ignored) {
                                field = true;
                            }
                        } else {
                            field = true;
                        }
                        // 分工优化：只有离目标最近的有效救援者，才允许在 acquire 范围内就地救援。
                        if (field) {
                            field = isClosestEligibleReviverFor(m, teamId, acquire);
                        }
                    }
                    if (safe || field) {
                        if (distSq < bestDistSq) {
                            bestDistSq = distSq;
                            best = m;
                        }
                    }
                }
            }

            // players
            for (ServerPlayer p : level.m_6907_()) {
                // Players are not limited to the scan box, so a bleeding teammate at its cover
                // spot is a candidate anywhere in the level. Since this loop runs after the mobs,
                // a player replaces the best mob only when strictly nearer.
                if (p == null || !p.m_6084_()) continue;
                if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
                if (!PlayerReviveCompat.isPlayerBleeding(p)) continue;
                double distSq = mob.m_20280_(p);
                boolean safe = isTargetAtSafeSpot(p);
                boolean field = false;
                if (!safe && distSq <= acquire * acquire) {
                    // 同样对玩家做受击暴露过滤。
                    boolean exposedRecently = wasRecentlyHurtAsFieldTarget(p, hurtCooldown);
                    field = !exposedRecently;
                    if (field) {
                        field = isClosestEligibleReviverFor(p, teamId, acquire);
                    }
                }
                if (safe || field) {
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = p;
                    }
                }
            }

            return best;
        }
        return null;
    }

    /**
     * 共享判定：某 mob 是否在受击冷却期内被非友军攻击（攻击者已不存在也算），若是则不适合参与救援。
     */
    private static boolean wasRecentlyHurtByThreat(Mob m, int teamId, int hurtCooldown) {
        // Returns false when the cooldown is 0, the hurt read fails, or more than the cooldown has
        // passed. Inside the window, a missing or dead attacker counts as a threat, a same-team
        // attacker does not, and an allied team that is not secretly hostile does not. Example:
        // cooldown 40 and hit 10 ticks ago by an attacker with team 0 gives true.
        if (m == null) return false;
        if (hurtCooldown <= 0) return false;
        int last;
        // Integer.MIN_VALUE marks a failed read, so a failure never blocks the rescue.
        try { last = m.m_21213_(); } catch (Throwable ignored) { last = Integer.MIN_VALUE; }
        if (last == Integer.MIN_VALUE) return false;
        if ((m.f_19797_ - last) > hurtCooldown) return false;

        LivingEntity attacker;
        try { attacker = m.m_21188_(); } catch (Throwable ignored) { attacker = null; }
        if (attacker == null || !attacker.m_6084_()) return true;

        // 同队或同盟（且非暗中敌对）的攻击不视为威胁；其余一律视为威胁。
        try {
            int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());
            try {
                if (attackerTeam == teamId) return false;
            } catch (Throwable ignored) {}

            // Reached only after the equality test, so two team-0 entities are not a threat to
            // each other, but team 0 on just one side always is.
            if (teamId == 0 || attackerTeam == 0) return true;
            try {
                if (AllianceManager.isAllied(teamId, attackerTeam)
                        && !AllianceManager.isSecretHostile(teamId, attackerTeam)) {
                    return false;
                }
            } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Repeats the team and downed or bleeding checks, then requires acquire range, no active
     * recent threat, and that this mob is the nearest reviver. Because isValidReviveTarget uses
     * it, a field target can become invalid mid-rescue once another teammate is nearer.
     */
    private boolean isFieldReviveTarget(LivingEntity t, int teamId) {
        if (t == null) return false;
        // must be same team
        try {
            if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
        } catch (Throwable ignored) {
            return false;
        }

        // must be bleeding (player) OR eligible+downed (mob)
        if (t instanceof Player p) {
            try {
                if (!PlayerReviveCompat.isPlayerBleeding(p)) return false;
            } catch (Throwable ignored) {
                return false;
            }
        } else {
            try {
                if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
            } catch (Throwable ignored) {
                return false;
            }
        }

        // within acquire range
        double acquire = 10.0D;
        try { acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get(); } catch (Throwable ignored) {}
        if (acquire <= 0.0D || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0D;
        try {
            // A thrown distance read does not reject the target; the later checks still apply.
            if (mob.m_20280_(t) > acquire * acquire) return false;
        } catch (Throwable ignored) {}

        // 刚受击且威胁仍在的目标排除。
        int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
        if (wasRecentlyHurtAsFieldTarget(t, hurtCooldown)) return false;

        // 分工优化：对同一倒地目标，只有最近的有效救援者进入就地救援。
        return isClosestEligibleReviverFor(t, teamId, acquire);
    }

    /**
     * 分工优化：判断当前实体是否为倒地目标的最合适同队救援者。
     *
     * 在目标周围 acquire 半径内，若有其他未倒地、未被威胁攻击的同队 mob 比当前实体更近，则当前实体不合适。
     */
    private boolean isClosestEligibleReviverFor(LivingEntity downed, int teamId, double acquireRange) {
        // A null target or a non-server level returns true, leaving the decision to the other
        // checks.
        if (downed == null) return true;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return true;

        // 受击冷却，用于排除正被威胁攻击的救援者。
        final int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();

        double myDistSq = Double.MAX_VALUE;
        try { myDistSq = mob.m_20280_(downed); } catch (Throwable ignored) { myDistSq = Double.MAX_VALUE; }

        // 扫描范围以倒地目标为中心。
        AABB box;
        // The box is centred on the downed entity, falling back to this mob's box if that read
        // throws.
        try {
            box = downed.m_20191_().m_82400_(acquireRange);
        } catch (Throwable ignored) {
            box = mob.m_20191_().m_82400_(acquireRange);
        }

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<? extends LivingEntity> living;
        if (useTickCache) {
            // The cache is queried around the downed entity with radius acquireRange; only this
            // branch then needs the box check below.
            living = TickEntityQueryCache.getLiving(level, downed.m_20182_(), acquireRange, 16, 512);
        } else {
            living = level.m_6443_(
                    Mob.class,
                    box,
                    candidate -> candidate != null && candidate.m_6084_() && candidate != mob
            );
        }

        for (LivingEntity entity : living) {
            // The box query returns only mobs, but cached entries are any living entity, so
            // non-mobs are skipped.
            if (!(entity instanceof Mob other)) continue;
            if (other == mob || !other.m_6084_()) continue;
            if (useTickCache && !other.m_20191_().m_82381_(box)) continue;
            // Only teammates compete; a thrown lookup skips the entity rather than counting it.
            try { if (TeamManager.getTeamId(other.m_20148_()) != teamId) continue; } catch (Throwable ignored) { continue; }

            // 逃兵/愚笨队不参与救援候选
            try {
                // Under that config, deserters are not counted as competing revivers.
                if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()
                        && (TeamManager.getRole(other.m_20148_()) == TeamRole.DESERTER || TeamManager.isDumbTeam(teamId))) {
                    continue;
                }
            } catch (Throwable ignored) {}

            // 自己也倒地的不算救援者
            try { if (DownedManager.isEligible(other) && DownedManager.isDowned(other)) continue; } catch (Throwable ignored) { continue; }

            // 正被威胁攻击的不算救援者
            if (wasRecentlyHurtByThreat(other, teamId, hurtCooldown)) continue;

            double otherDistSq = Double.MAX_VALUE;
            try { otherDistSq = other.m_20280_(downed); } catch (Throwable ignored) { otherDistSq = Double.MAX_VALUE; }

            // 最近者优先：只有“更近”的 other 会使当前实体失去救援资格
            if (otherDistSq + 0.0001D < myDistSq) return false;
        }

        return true;
    }

    /**
     * Falls back to 40 steps when the config read throws. The value is used as read, so 0 or less
     * revives on the first REVIVE step.
     */
    private static int getReviveTicks() {
        try { return TeamConfig.COMMON.downedReviveTicks.get(); } catch (Throwable ignored) { return 40; }
    }

    /**
     * Falls back to 3.5 blocks; the value is squared for in-range tests and scaled by 2.5 for the
     * continuation limit.
     */
    private static double getReviveRange() {
        try {
            return TeamConfig.COMMON.downedReviveRange.get();
        } catch (Throwable ignored) {
            return 3.5D;
        }
    }

    /**
     * Clamped to at least 1, so findCooldown and scanCooldown always count down to a scan.
     */
    private static int getScanIntervalTicks() {
        try {
            return Math.max(1, TeamConfig.COMMON.downedAllyReviveScanIntervalTicks.get());
        } catch (Throwable ignored) {
            return Math.max(1, SCAN_COOLDOWN_TICKS);
        }
    }

    /**
     * 受击冷却 tick（配置值，最小为 0，读取失败时为 40）。
     */
    private static int getFieldReviveTargetHurtCooldownTicks() {
        // Negative values become 0, which both threat helpers treat as no threat filtering.
        try {
            int v = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get();
            return Math.max(0, v);
        } catch (Throwable ignored) {
            return 40;
        }
    }
}
