/*
 * Periodically turns a mob's head toward the nearest sound that an optional external SoundTracker
 * class reports, looked up once by reflection and shared by every instance through static fields.
 * Each tick first holds eye contact with a close, visible, ordinary target, then waits out the
 * configured scan interval before querying. The returned record's public pos, range and optional
 * weight fields decide whether the sound is in earshot. A sound is ignored when a living teammate
 * already stands at it, with that check cached per instance, and otherwise the look control is
 * aimed slightly above the sound's centre.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Make mobs turn their head periodically toward the nearest suspicious sound source.
 *
 * <p>Sound sources are provided by the SoundAttract mod via reflection.
 * Performance guards:
 * <ul>
 *   <li>skip if mob is already aggressive and close enough to its target (always hold eye contact)</li>
 *   <li>skip if teammate nearby (anti-jitter)</li>
 * </ul>
 */
public class LookAtSoundGoal extends Goal {

    private final Mob mob;

    /**
     * Counts ticks since m_8056_ reset it; only every interval-th value triggers a scan.
     */
    private int tickCounter = 0;

    /**
     * These four fields cache the last teammate-near result, keyed by game tick, packed block
     * position and team id; the -1 and Long.MIN_VALUE starting values cannot match a real position
     * and tick, so the first check always runs.
     */
    private long tm_lastTeammateNearCheckTick = -1L;
    private boolean tm_lastTeammateNear = false;
    private long tm_lastTeammateNearPos = Long.MIN_VALUE;
    private int tm_lastTeammateNearTeam = 0;

    // Cached reflection target. We intentionally do NOT hard-depend on SoundAttract at compile time.
    private static volatile boolean saResolved = false;
    /**
     * Stays null when resolution failed, which makes every later tick return before querying.
     */
    private static Method mFindNearest = null;
    /**
     * Shared by the lookup failure and the signature mismatch warning, so at most one of them is
     * ever logged.
     */
    private static boolean saWarned = false;

    public LookAtSoundGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    
    @Override
    public boolean m_8036_() {
        try {
            // A mob whose m_19880_() collection contains tm_reviving_lock never runs this goal;
            // any exception while reading it is ignored and falls through to the config switch.
            if (mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {}
        return TeamConfig.COMMON.lookAtSoundEnabled.get();
    }
@Override
    public boolean m_8045_() {
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {}
        return TeamConfig.COMMON.lookAtSoundEnabled.get();
    }

    @Override
    public void m_8056_() {
        tickCounter = 0;
    }

    @Override
    public void m_8037_() {
        // 近接戦・視線維持ガード
        var tgt = mob.m_5448_();
        // The guard applies only with a live target and rangedMaintainEyeContact enabled;
        // suppression dummies and the linked "zombie team" are excluded so the mob may still
        // glance away from them.
        if (tgt != null && tgt.m_6084_() && TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            boolean isSuppression = false;
            try {
                isSuppression = SuppressionDummyUtil.isSuppressionDummy(tgt);
                if (!isSuppression) {
                    int et = TeamManager.getTeamId(tgt.m_20148_());
                    int mt = TeamManager.getTeamId(mob.m_20148_());
                    // The target's team must equal the negative of the mob's team plus one, e.g.
                    // mob team 3 matches target team -4; team 0 or below never matches.
                    boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
                    isSuppression = isZombieTeam;
                }
            } catch (Throwable ignored) {}
            if (!isSuppression) {
            boolean closeAndVisible = false;
            try {
                boolean vis = mob.m_21574_().m_148306_(tgt);
                double distSqToTarget = mob.m_20280_(tgt);
                // Squared distance is compared with 576, the square of 24, so a visible target
                // within 24 blocks keeps the mob's gaze and the scan is skipped entirely.
                closeAndVisible = vis && (distSqToTarget <= 24.0 * 24.0);
            } catch (Throwable ignored) {}
            if (closeAndVisible) {
                return;
            }
            }
        }

        // Non-positive configured intervals are clamped to 1, meaning a scan every tick; with 20,
        // scans happen on ticks 20, 40, 60 after start.
        int interval = Math.max(1, TeamConfig.COMMON.lookAtSoundScanInterval.get());
        tickCounter++;
        if (tickCounter % interval != 0) return;
        // Called before the null check so the first scan triggers the one-time lookup.
        resolveSaIfNeeded();
        if (mFindNearest == null) return;

        

        try {
            if (mob == null || mob.m_213877_()) return;
            Level level = mob.m_9236_();
            if (level == null) return;

            BlockPos mobPos = mob.m_20183_();
            Vec3 eye = mob.m_146892_();
            if (mobPos == null || eye == null) return;

            Object rec;
            // Both signatures are supported:
            //  - findNearestSound(Mob, Level, BlockPos, Vec3, String)
            //  - findNearestSound(Mob, Level, BlockPos, Vec3)
            try {
                if (mFindNearest.getParameterCount() == 5) {
                    // The five-parameter variant receives null for its String argument.
                    rec = mFindNearest.invoke(null, mob, level, mobPos, eye, null);
                } else {
                    rec = mFindNearest.invoke(null, mob, level, mobPos, eye);
                }
            } catch (IllegalArgumentException badSig) {
                // Never crash the mod because of integration mismatch. Log once.
                if (!saWarned) {
                    saWarned = true;
                    TeamManagementMod.LOGGER.warn("[LookAtSound] SoundTracker signature mismatch: {}", badSig.toString());
                }
                return;
            }

            if (rec == null) return;

            // getField throws when the record lacks public pos or range, and the outer catch then
            // silently ends this tick.
            Field fPos = rec.getClass().getField("pos");
            Field fRange = rec.getClass().getField("range");
            Field fWeight = null;
            try {
                fWeight = rec.getClass().getField("weight");
            } catch (Throwable ignored) {}

            Object posObj = fPos.get(rec);
            Object rangeObj = fRange.get(rec);
            double weight = 0.0;
            try {
                if (fWeight != null) {
                    weight = ((Number) fWeight.get(rec)).doubleValue();
                }
            } catch (Throwable ignored) {}
            // The pattern binding already rejects null, so the check below never fires.
            if (!(posObj instanceof BlockPos pos) || !(rangeObj instanceof Number)) return;
            double range = ((Number) rangeObj).doubleValue();

            if (pos == null) return;
            double distSq = mob.m_20183_().m_123331_(pos);
            double rangeSqr = range * range;

            // Written as a negated comparison so a NaN range also fails; e.g. range 10 gives
            // rangeSqr 100, and a sound with weight 0.90 or more is still accepted up to 225, i.e.
            // 1.5 times the range.
            if (!(distSq <= rangeSqr)) {
                // High-loudness sounds get a slight boost to 'overhear' at distance.
                if (!(weight >= 0.90 && distSq <= (rangeSqr * 2.25))) return;
            }

                        Vec3 soundCenter = Vec3.m_82512_(pos);

            // Teammate-safe hint: skip if a teammate already stands at the sound source
            // (result cached per tick, position and team).
            try {
                int myTeam = TeamManager.getTeamId(mob.m_20148_());
                if (myTeam > 0) {
                    long nowTick = 0L;
                    try { if (mob.m_9236_() != null) nowTick = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
                    // The cache only hits when the same tick, position and team repeat; otherwise
                    // the area is rescanned and the cache overwritten.
                    long packedPos = pos.m_121878_();
                    boolean cacheHit = (tm_lastTeammateNearCheckTick == nowTick
                        && tm_lastTeammateNearPos == packedPos
                        && tm_lastTeammateNearTeam == myTeam);
                    if (cacheHit) {
                        if (tm_lastTeammateNear) return;
                    } else {
                        double r = 1.25;
                        // The box reaches 1.25 blocks either side horizontally and 1 block above
                        // and below soundCenter.
                        AABB box = new AABB(soundCenter.f_82479_ - r, soundCenter.f_82480_ - 1.0, soundCenter.f_82481_ - r,
                                soundCenter.f_82479_ + r, soundCenter.f_82480_ + 1.0, soundCenter.f_82481_ + r);

                        boolean useTickCache = false;
                        try {
                            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get()
                                    && level instanceof ServerLevel;
                        } catch (Throwable ignored) {
                            useTickCache = false;
                        }

                        boolean teammateNear = false;
                        if (useTickCache) {
                            ServerLevel sl = (ServerLevel) level;
                            // Entities from the shared per-tick cache are rechecked against the
                            // exact box below, so only those intersecting it count.
                            List<LivingEntity> living = TickEntityQueryCache.getLiving(
                                    sl,
                                    soundCenter,
                                    r,
                                    16,
                                    512
                            );
                            for (LivingEntity e : living) {
                                if (e == null || !e.m_6084_() || e == mob) {
                                    continue;
                                }
                                if (!e.m_20191_().m_82381_(box)) {
                                    continue;
                                }
                                int et = TeamManager.getTeamId(e.m_20148_());
                                if (et == myTeam) {
                                    teammateNear = true;
                                    break;
                                }
                            }
                        } else {
                            // The predicate skips this mob and dead entities, so a non-empty
                            // result means a living teammate overlaps the box.
                            teammateNear = !level.m_6443_(LivingEntity.class, box,
                                    other -> {
                                        if (other == mob || !other.m_6084_()) {
                                            return false;
                                        }
                                        int otherTeam = TeamManager.getTeamId(other.m_20148_());
                                        return otherTeam == myTeam;
                                    })
                                    .isEmpty();
                        }

                        tm_lastTeammateNearCheckTick = nowTick;
                        tm_lastTeammateNearPos = packedPos;
                        tm_lastTeammateNearTeam = myTeam;
                        tm_lastTeammateNear = teammateNear;
                        // Any exception in this block is swallowed and the mob still looks at the
                        // sound.
                        if (teammateNear) return;
                    }
                }
            } catch (Throwable ignored) {}
            // Aims half a block above the centre height.
            double y = soundCenter.f_82480_ + 0.5;

            float yaw = (float) TeamConfig.COMMON.lookAtSoundYawSpeed.get().doubleValue();
            float pit = (float) TeamConfig.COMMON.lookAtSoundPitchSpeed.get().doubleValue();
            try {
                mob.m_21563_().m_24950_(
                        soundCenter.f_82479_,
                        y,
                        soundCenter.f_82481_,
                        yaw,
                        pit
                );
            } catch (Throwable t) {
                // If the five-argument call throws, the three-argument form is tried without
                // explicit turn speeds; a failure there is swallowed by the outer catch.
                mob.m_21563_().m_24946_(soundCenter.f_82479_, y, soundCenter.f_82481_);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Double-checked locking on the volatile saResolved flag; setting it in finally means a failed
     * lookup is never retried, leaving mFindNearest null for every instance.
     */
    private static void resolveSaIfNeeded() {
        if (saResolved) return;
        synchronized (LookAtSoundGoal.class) {
            if (saResolved) return;
            try {
                Class<?> c = Class.forName("com.example.soundattract.tracking.SoundTracker");
                // Prefer the 4-arg API if it exists, fallback to the 5-arg API.
                try {
                    mFindNearest = c.getMethod("findNearestSound", Mob.class, Level.class, BlockPos.class, Vec3.class);
                } catch (NoSuchMethodException ignored) {
                    mFindNearest = c.getMethod("findNearestSound", Mob.class, Level.class, BlockPos.class, Vec3.class, String.class);
                }
            } catch (Throwable t) {
                if (!saWarned) {
                    saWarned = true;
                    TeamManagementMod.LOGGER.warn("[LookAtSound] Unable to resolve SoundTracker.findNearestSound: {}", t.toString());
                }
            } finally {
                saResolved = true;
            }
        }
    }
}
