package com.example.teammanagement.ai;

import com.example.teammanagement.compat.MobSpiderClimbCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamManager;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Climb state is kept per mob in a WeakHashMap, so an entry goes away once its mob is unreachable.
 * The map is unsynchronized and this class adds no locking.
 */
public final class StrategicClimbManager {

    private static final class State {
        long climbUntilTick;
        long cooldownUntilTick;

        // Throttled wall/overhang detection cache (avoids per-tick ray casts).
        long lastObstacleCheckTick;
        Vec3 lastObstacleFrom;
        Vec3 lastObstacleDesired;
        boolean lastObstacleResult;

        // Anti-stall: if climb is requested but we fail to gain altitude for a while.
        long stallLockUntilTick;
        long lastClimbSampleTick;
        double lastClimbY;
        int climbStallTicks;
    }
    private static final WeakHashMap<Mob, State> STATE = new WeakHashMap<>();

    private static final int DEFAULT_DURATION_TICKS = 35; // ~1.75s
    private static final int DEFAULT_COOLDOWN_TICKS = 20; // ~1s

    private StrategicClimbManager() {}

    private static boolean isEnabledByConfig() {
        try {
            return TeamConfig.COMMON.strategicClimbEnabled.get();
        } catch (Throwable ignored) {
            // If the config cannot be read, climbing counts as enabled.
            return true;
        }
    }

    public static boolean isStrategicClimbEnabled() {
        return isEnabledByConfig();
    }

    private static boolean hasLikelyWallAhead(Mob mob, Vec3 desired) {
        try {
            Level lvl = mob.m_9236_();
            Vec3 pos = mob.m_20182_();

            double dx = desired.f_82479_ - pos.f_82479_;
            double dz = desired.f_82481_ - pos.f_82481_;
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 0.0001) {
                // fallback: use look direction if desired is basically on top of us
                Vec3 look = mob.m_20154_();
                dx = look.f_82479_;
                dz = look.f_82481_;
                len = Math.sqrt(dx * dx + dz * dz);
            }
            if (len < 0.0001) return false;

            dx /= len;
            dz /= len;

            // Probe one column 0.70 blocks ahead along the normalized horizontal direction.
            double step = 0.70;
            double x = pos.f_82479_ + dx * step;
            double z = pos.f_82481_ + dz * step;

            // For height 1.8 the samples are at y+0.10, y+0.90 and y+1.70; the floors of 0.30 and
            // 0.60 keep short mobs probing at least that high.
            double yLow = mob.m_20186_() + 0.10;
            double yMid = mob.m_20186_() + Math.max(0.30, mob.m_20206_() * 0.5);
            double yHigh = mob.m_20186_() + Math.max(0.60, mob.m_20206_() - 0.10);

            // If blocks exist at low, mid, or high, treat as an obstacle requiring climb.
            BlockPos lowPos = BlockPos.m_274561_(x, yLow, z);
            if (!lvl.m_8055_(lowPos).m_60812_(lvl, lowPos).m_83281_()) return true;
            BlockPos midPos = BlockPos.m_274561_(x, yMid, z);
            if (!lvl.m_8055_(midPos).m_60812_(lvl, midPos).m_83281_()) return true;

            BlockPos highPos = BlockPos.m_274561_(x, yHigh, z);
            // With low and mid clear, only a solid high sample counts: an overhang at head height.
            if (lvl.m_8055_(highPos).m_60812_(lvl, highPos).m_83281_()) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int cfgDurationTicks() {
        // Duration is at least 1 tick and cooldown at least 0; if the config cannot be read, the
        // defaults are used.
        try { return Math.max(1, TeamConfig.COMMON.strategicClimbDurationTicks.get()); } catch (Throwable ignored) { return DEFAULT_DURATION_TICKS; }
    }

    private static int cfgCooldownTicks() {
        try { return Math.max(0, TeamConfig.COMMON.strategicClimbCooldownTicks.get()); } catch (Throwable ignored) { return DEFAULT_COOLDOWN_TICKS; }
    }

    public static boolean isClimbCapableTeamMob(Mob mob) {
        if (mob == null) return false;
        if (mob.m_9236_() == null) return false;

        if (!isEnabledByConfig()) return false;
        if (!MobSpiderClimbCompat.isPresent()) return false;

        // Must be a team member.
        try {
            // A team id of 0 or below means the mob has no team.
            if (TeamManager.getTeamId(mob.m_20148_()) <= 0) return false;
        } catch (Throwable ignored) {
            return false;
        }

        // Must be able to use WallClimberNavigation.
        try {
            if (!(mob.m_21573_() instanceof WallClimberNavigation)) return false;
        } catch (Throwable ignored) {
            return false;
        }

        // Don't climb while downed/downing.
        try {
            // If the downed check throws, the mob is still treated as climb-capable.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {
        }

        return true;
    }

    public static boolean isClimbRequested(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return false;
        State s = STATE.get(mob);
        if (s == null) return false;
        long now;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) { return false; }
        // Inclusive: the climb is still active on tick climbUntilTick itself.
        return now <= s.climbUntilTick;
    }

    public static void requestClimb(Mob mob, int durationTicks, int cooldownTicks) {
        if (!isClimbCapableTeamMob(mob)) return;
        long now;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) { return; }

        State s = STATE.computeIfAbsent(mob, m -> new State());

        // Respect anti-stall lock window (prevents rapid re-equip loops).
        if (now < s.stallLockUntilTick) return;

        int dur = Math.max(1, durationTicks);

        // Already active: extend.
        if (now <= s.climbUntilTick) {
            // Extending leaves cooldownUntilTick alone, so it can fall before the new end. Start
            // at 100 with 35/20 gives 135/155; extending at 130 gives an end of 165 while the
            // cooldown stays at 155.
            s.climbUntilTick = Math.max(s.climbUntilTick, now + dur);
            return;
        }

        // New request outside of active window: only if cooldown elapsed.
        if (now < s.cooldownUntilTick) return;
        s.climbUntilTick = Math.max(s.climbUntilTick, now + dur);
        int cd = Math.max(0, cooldownTicks);
        // Cooldown runs from the end of the climb. At now=100 with duration 35 and cooldown 20,
        // the climb lasts through tick 135 and the next new request is allowed from tick 155.
        s.cooldownUntilTick = s.climbUntilTick + cd;
    }

    public static void requestClimb(Mob mob) {
        requestClimb(mob, cfgDurationTicks(), cfgCooldownTicks());
    }

    /**
     * Decide whether an entity should try climbing a block-based obstacle.
     * This is intentionally conservative: only triggers when both MobSpiderClimb is installed
     * and the navigation is stuck / movement intent repeatedly fails.
     */
    public static void maybeRequestClimbForMove(Mob mob, Vec3 desired, int stuckTicks) {
        if (!isClimbCapableTeamMob(mob)) return;
        if (desired == null) return;

        long now;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) { return; }
        State s = STATE.computeIfAbsent(mob, m -> new State());

        // Require a clear indicator that we're giving up forward progress.
        boolean blocked = false;
        // When f_19862_ is set, the mob counts as blocked and also as facing a wall, which skips
        // the block probe.
        try { if (mob.f_19862_) blocked = true; } catch (Throwable ignored) {}
        if (!blocked) {
            try {
                boolean navDone = mob.m_21573_().m_26571_();
                // Otherwise the mob is blocked only if m_26571_ is true and the caller reports at
                // least 8 stuck ticks.
                if (navDone && stuckTicks >= 8) blocked = true;
            } catch (Throwable ignored) {}
        }
        if (!blocked) return;

        // Only climb if there is likely a wall/overhang ahead.
        boolean hasWall = false;
        try { if (mob.f_19862_) hasWall = true; } catch (Throwable ignored) {}
        if (!hasWall && !hasLikelyWallAhead(mob, desired)) return;

        // Only create climb intent if there's actually an obstacle between us and the desired XZ.
        if (!hasObstacleBetweenCached(mob, desired, s, now)) return;

        // Only create climb intent if we have basic vertical clearance.
        if (!hasBasicVerticalClearance(mob)) return;

        // requestClimb checks capability again and applies the stall lock and cooldown.
        requestClimb(mob);
    }

    /**
     * Returns whether the climb should go on. A false intent resets the detector, so stall ticks
     * count only while climbing is wanted without a break.
     */
    public static boolean applyAntiStall(Mob mob, boolean wantClimb) {
        if (mob == null || mob.m_9236_() == null) return false;
        State s = STATE.computeIfAbsent(mob, m -> new State());
        long now;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) { return wantClimb; }

        if (!wantClimb) {
            // Reset detector when not requesting climb.
            s.climbStallTicks = 0;
            s.lastClimbSampleTick = now;
            s.lastClimbY = mob.m_20186_();
            return false;
        }

        // If we recently stalled, don't even try again until the lock expires.
        if (now < s.stallLockUntilTick) return false;

        // Sample Y once per tick.
        if (now != s.lastClimbSampleTick) {
            double y = mob.m_20186_();
            // Less than 0.02 blocks of vertical change per sample counts as no progress. Repeat
            // calls in the same tick take no new sample.
            if (Math.abs(y - s.lastClimbY) < 0.02) {
                s.climbStallTicks++;
            } else {
                s.climbStallTicks = 0;
            }
            s.lastClimbY = y;
            s.lastClimbSampleTick = now;
        }

        // At a stall on tick 1000, the climb ends, cooldown lasts until at least tick 1040, and
        // both requestClimb and this method refuse until tick 1060.
        if (s.climbStallTicks >= 40) { // ~2s stuck against the wall/obstacle
            // End climb, start cooldown, and create a short lock window to avoid rapid re-equip.
            int cd = Math.max(cfgCooldownTicks(), 40);
            // Zero makes isClimbRequested false at once.
            s.climbUntilTick = 0;
            s.cooldownUntilTick = Math.max(s.cooldownUntilTick, now + cd);
            s.stallLockUntilTick = now + 60;
            s.climbStallTicks = 0;
            return false;
        }

        return true;
    }

    private static boolean hasObstacleBetweenCached(Mob mob, Vec3 desired, State s, long now) {
        if (mob == null || desired == null || s == null) return false;
        // Cheap cache: if we're checking the same target and the mob barely moved.
        try {
            // Cached result is reused for up to 3 ticks while the target stays within 0.75 blocks
            // and the mob within 0.60 blocks of the last check. Squared distances are compared
            // against squared radii.
            if (s.lastObstacleDesired != null && s.lastObstacleFrom != null
                    && (now - s.lastObstacleCheckTick) <= 3
                    && s.lastObstacleDesired.m_82557_(desired) <= (0.75 * 0.75)
                    && s.lastObstacleFrom.m_82557_(mob.m_20182_()) <= (0.60 * 0.60)) {
                return s.lastObstacleResult;
            }
        } catch (Throwable ignored) {}

        boolean res = hasObstacleBetween(mob, desired);
        try {
            s.lastObstacleCheckTick = now;
            s.lastObstacleFrom = mob.m_20182_();
            s.lastObstacleDesired = desired;
            s.lastObstacleResult = res;
        } catch (Throwable ignored) {}
        return res;
    }

    private static boolean hasObstacleBetween(Mob mob, Vec3 desired) {
        try {
            Vec3 eye = mob.m_146892_();
            // Ray from the eyes to one block above the target, colliding with block shapes and
            // ignoring fluids.
            Vec3 dst = new Vec3(desired.f_82479_, desired.f_82480_ + 1.0, desired.f_82481_);
            HitResult res = mob.m_9236_().m_45547_(new ClipContext(eye, dst, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (res == null) return false;
            if (res.m_6662_() == HitResult.Type.MISS) return false;
            // Hits within 0.25 of either end are ignored: with a total of 5.0, the hit must lie
            // between 0.25 and 4.75.
            double hitDist = res.m_82450_().m_82554_(eye);
            double total = dst.m_82554_(eye);
            // Only climb if the block is meaningfully in the way.
            return hitDist > 0.25 && hitDist < (total - 0.25);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasBasicVerticalClearance(Mob mob) {
        try {
            Level lvl = mob.m_9236_();
            BlockPos base = mob.m_20183_();
            // Checks h blocks above the mob's block, at least 2. Height 1.8 gives ceil(2.3) = 3.
            int h = Math.max(2, (int) Math.ceil(mob.m_20206_() + 0.5));
            for (int i = 1; i <= h; i++) {
                BlockPos p = base.m_6630_(i);
                if (!lvl.m_8055_(p).m_60812_(lvl, p).m_83281_()) return false;
            }
            return true;
        } catch (Throwable ignored) {
            // Unlike the other probes, an exception here allows the climb.
            return true;
        }
    }
}
