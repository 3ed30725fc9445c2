/*
 * Takes over the tactics of a gun attack goal that belongs to another mod's mob, and applies only
 * when that goal class is present. Mixin hooks on the goal's tick, canUse, canContinueToUse,
 * requiresUpdateEveryTick and stop block the goal for downed or revive-locked hosts and force
 * attacks on suppression targets. applyGunTactics then runs once per game tick and picks one mode:
 * resume a stored skirmish move, chase to close range, move to cover or a side point, or strafe
 * with feints and bunny hops. It sets tm_suppressNavigation and tm_allowNavOnce, which the
 * navigation redirects read to block or allow the goal's own path calls. Skirmish destinations
 * persist in the host's persistent CompoundTag under the TM_GunSkirmish keys.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.SprintifyCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    
    /**
     * Static, so it is shared by every goal instance. logOnce sets it on the first hook call even
     * when debug is off, so the message can only appear if debug was on at that first call.
     */
    private static boolean mixinLogged = false;

    /**
     * Counts calls to tm_applyFeintStrafe. It is reset only when that method finds no usable
     * detection range outside a skirmish.
     */
    private int tm_gunStrafeTicks = 0;
    /**
     * Current strafe side. The feint phase change, the toggle timer, bunny-hop landings, the cover
     * offset and the side-point tie-break all read or flip it, so these behaviours share one
     * direction.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Consecutive tactic ticks in which the m_21574_().m_148306_(target) check failed.
     * applyGunTactics compares it with gunNoLosThresholdTicks to decide whether to skirmish.
     */
    private int tm_gunNoLosTicks = 0;
    private long tm_gunPauseUntil = 0L;
    /**
     * Consecutive tactic ticks in which the target was judged able to see the host. Compared with
     * gunEnemySeesMeThresholdTicks.
     */
    private int tm_enemySeesMeTicks = 0;
    /**
     * Remaining ticks of the current feint phase. When it reaches zero, tm_applyFeintStrafe
     * switches phase and draws a new length.
     */
    private int tm_feintTicks = 0;
    /**
     * Feint phase: 0 is the soft phase and 1 is the hard phase, with the scales taken from the
     * matching config values.
     */
    private int tm_feintPhase = 0;
    /**
     * Consecutive strafe ticks with horizontal speed squared below 0.0009. At 5 or more, a
     * sideways velocity kick is added.
     */
    private int tm_standstillTicks = 0;
    /**
     * Stuck tracking samples the host's X and Z at most once per level tick. The NaN start values
     * make the first sample only record a position and not count as stuck.
     */
    private long tm_lastStuckCheckTick = -1L;
    private double tm_lastStuckX = Double.NaN;
    private double tm_lastStuckZ = Double.NaN;
    /**
     * Consecutive samples in which the host moved less than 0.05 blocks horizontally, capped at
     * 2000. Used for climb requests and for the small-arena escape at 20 or more.
     */
    private int tm_stuckPosTicks = 0;

    /**
     * Countdown until the next strafe side flip. It only runs while no bunny-hop window is active.
     */
    private int tm_strafeToggleTicksLeft = 0;

    /**
     * Set true by applyGunTactics whenever a target exists, so the navigation redirects refuse the
     * goal's own path calls. Only the range-chase branch and the off-screen branch set it back to
     * false.
     */
    private boolean tm_suppressNavigation = false;
    /**
     * One-shot pass for the redirects. tm_shouldAllowNavigation consumes it, so exactly one
     * guarded navigation call gets through after a branch sets it.
     */
    private boolean tm_allowNavOnce = false;
    /**
     * Last level tick in which applyGunTactics ran. It lets the HEAD and TAIL hooks share one run
     * per tick.
     */
    private long tm_lastTacticsTick = -1L;
    /**
     * Field of the goal whose value was widened for a suppression target, and its original value.
     * A non-null field means a restore is still pending.
     */
    private Field tm_widenedRadiusField = null;
    private Object tm_savedRadius = null;

    /**
     * Consecutive ticks with the sprint boost active. It is passed to SprintifyCompat.applyBoost
     * and zeroed whenever the boost is cleared.
     */
    private int tm_sprintTicks = 0;

    /**
     * Bunny-hop state. tm_bhopUntilTick is the last tick of the active window (0 means none), the
     * cooldown tick blocks new windows, and tm_bhopLastOnGround is used to spot landings.
     */
    private long tm_bhopUntilTick = 0L;
    private long tm_bhopCooldownUntilTick = 0L;
    private int tm_bhopJumpCooldownLeft = 0;
    private int tm_bhopCrouchTicksLeft = 0;
    private boolean tm_bhopLastOnGround = true;

    /**
     * Reflective handles resolved lazily. Each TRIED flag makes the lookup happen once per class
     * load, and a failed lookup stays null so the fallback paths are used from then on.
     */
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;

    /**
     * Per-tick cache for tm_isOutOfAmmo. A call in the same level tick returns tm_lastOutOfAmmo
     * without invoking any item methods.
     */
    private long tm_lastAmmoCheckTick = -1L;
    private boolean tm_lastOutOfAmmo = false;
    /**
     * Caches keyed by item class, built with computeIfAbsent. An item class is scanned once, and
     * an empty result is cached too, so a gun without matching methods is not scanned again.
     */
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method, Integer>>> TM_AMMO_METHODS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Tags telling tm_isOutOfAmmo how to read a candidate method: a boolean meaning ammo is
     * present, a boolean meaning loaded, or an int count where zero or less means empty.
     */
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;

    /**
     * Gun tuning read from the held gun. The scales default to 1.0 and tm_resetTaczGunTuning puts
     * them back, so without gun data strafing, toggling and skirmish lengths use the plain config
     * values.
     */
    private boolean tm_taczHasData = false;
    private String tm_taczGunIdStr = null;
    private String tm_taczType = null;
    private int tm_taczRpm = 0;
    private float tm_taczBoltActionTime = 0.0f;
    private float tm_taczBoltFeedTime = 0.0f;
    private long tm_taczLastRefreshTick = -1L;
    private long tm_taczLastDebugLogTick = -1L;
    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczSkirmishDurationScale = 1.0f;
    private float tm_taczBackoffScale = 1.0f;

    // Bit flags for the reasons a TACZ shooter currently cannot fire
    private static final int TM_TACZ_CANTSHOOT_RELOADING = 1 << 0;
    private static final int TM_TACZ_CANTSHOOT_BOLTING = 1 << 1;
    private static final int TM_TACZ_CANTSHOOT_DRAWING = 1 << 2;
    private static final int TM_TACZ_CANTSHOOT_COOLDOWN = 1 << 3;
    private static final int TM_TACZ_CANTSHOOT_SPRINTING = 1 << 4;

    /**
     * Last logged can't-shoot state and the tick it was logged. Used to log on changes and to
     * throttle repeats.
     */
    private boolean tm_taczLastCantShoot = false;
    private long tm_taczLastCantShootLogTick = -1L;

    /**
     * The preferred-range field lookup is static and tried once. The clamp state is per instance:
     * whether the field is currently overridden, the original value to restore, and the gun id it
     * was saved for.
     */
    private static boolean tm_taczPreferredRangeFieldInitTried = false;
    private static Field tm_taczPreferredRangeField;
    private boolean tm_taczPreferredRangeClamped = false;
    private double tm_taczPreferredRangeSaved = -1.0D;
    private String tm_taczPreferredRangeSavedGunId = null;
    /**
     * Small-arena stall detection: ticks in which the distance to the target changed by less than
     * 0.15 while in line of sight, and the previous distance, with -1 meaning no sample yet.
     */
    private int tm_taczBorderRangeStuckTicks = 0;
    private double tm_taczBorderRangeLastDist = -1.0D;

    /**
     * Walks from the goal's runtime class up through its superclasses. At each level it tries the
     * exact names PreferredRange and preferredRange, then any numeric field whose lower-cased name
     * contains both "preferred" and "range". The result is stored statically and the tried flag is
     * set before the search, so one failed search disables the clamp for every instance.
     */
    private Field tm_getTaczPreferredRangeField() {
        if (tm_taczPreferredRangeField != null) {
            return tm_taczPreferredRangeField;
        }
        if (tm_taczPreferredRangeFieldInitTried) {
            return null;
        }
        tm_taczPreferredRangeFieldInitTried = true;
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("PreferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return f;
                } catch (Throwable ignored) {}
                try {
                    Field f = c.getDeclaredField("preferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return f;
                } catch (Throwable ignored) {}
                try {
                    // Fallback scan. The type filter accepts primitive float and double and any
                    // Number subclass, so a non-numeric field with a matching name is skipped.
                    for (Field f : c.getDeclaredFields()) {
                        String n = f.getName();
                        if (n == null) {
                            continue;
                        }
                        String ln = n.toLowerCase(Locale.ROOT);
                        if (!ln.contains("preferred") || !ln.contains("range")) {
                            continue;
                        }
                        Class<?> t = f.getType();
                        if (t == float.class || t == double.class || Number.class.isAssignableFrom(t)) {
                            f.setAccessible(true);
                            tm_taczPreferredRangeField = f;
                            return f;
                        }
                    }
                } catch (Throwable ignored) {}
                c = c.getSuperclass();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns NaN when the field or instance is missing, the value is not numeric, or reading
     * throws. Callers treat NaN, like zero or a negative value, as "do not touch".
     */
    private static double tm_getFieldAsDouble(Field f, Object self) {
        if (f == null || self == null) {
            return Double.NaN;
        }
        try {
            Object v = f.get(self);
            if (v instanceof Number n) {
                return n.doubleValue();
            }
            if (f.getType() == float.class) {
                return f.getFloat(self);
            }
            if (f.getType() == double.class) {
                return f.getDouble(self);
            }
            return Double.NaN;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Writes only finite, non-negative values, converted to the field's declared type. For an int
     * field the value is rounded, so 12.6 is stored as 13. Any exception from set is swallowed and
     * the field keeps its old value.
     */
    private static void tm_setFieldNumber(Field f, Object self, double value) {
        if (f == null || self == null) {
            return;
        }
        if (value < 0.0D || Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }
        try {
            Class<?> t = f.getType();
            if (t == float.class || t == Float.class) {
                f.set(self, (float) value);
            } else if (t == double.class || t == Double.class) {
                f.set(self, value);
            } else if (t == int.class || t == Integer.class) {
                f.set(self, (int) Math.round(value));
            } else if (Number.class.isAssignableFrom(t)) {
                f.set(self, value);
            }
        } catch (Throwable ignored) {}
    }

    // Largest preferred range the host can back off to (away from the target) before hitting the world border
    private double tm_computeBorderPreferredRangeCap(Mob host, LivingEntity target, double dist, WorldBorder border) {
        // Positive infinity means "no cap". The caller's check cur > cap + 0.001 can never pass
        // then, so missing inputs or a border of zero or non-finite size leave the preferred range
        // alone.
        if (host == null || target == null || border == null) {
            return Double.POSITIVE_INFINITY;
        }
        double size = border.m_61959_();
        if (size <= 0.0D || Double.isInfinite(size) || Double.isNaN(size)) {
            return Double.POSITIVE_INFINITY;
        }

        // The X/Z bounds come from m_61955_ to m_61958_, used as min X, min Z, max X and max Z.
        // Each is pulled inward by 0.75 so the result keeps the host slightly off the border.
        double margin = 0.75D;
        double minX = border.m_61955_() + margin;
        double maxX = border.m_61957_() - margin;
        double minZ = border.m_61956_() + margin;
        double maxZ = border.m_61958_() - margin;

        double hx = host.m_20185_();
        double hz = host.m_20189_();
        double tx = target.m_20185_();
        double tz = target.m_20189_();

        // Unit vector from the target to the host, which is the direction in which backing off
        // increases the distance.
        double ax = hx - tx;
        double az = hz - tz;
        double al = Math.sqrt(ax * ax + az * az);
        // Host and target share the same X/Z, so there is no direction to back off in. Returning
        // dist allows no extra range.
        if (al < 1.0E-6D) {
            return dist;
        }
        double dx = ax / al;
        double dz = az / al;

        // Ray-box test: for each axis with a non-negligible component, the distance along the
        // back-off direction to the border edge that the direction faces. Example: bounds -10..10
        // give maxX 9.25; with the host at x=5 and the target at x=0, dx=1 and t=(9.25-5)/1=4.25.
        double tMax = Double.POSITIVE_INFINITY;
        if (Math.abs(dx) > 1.0E-6D) {
            double t;
            if (dx > 0.0D) {
                t = (maxX - hx) / dx;
            } else {
                t = (minX - hx) / dx;
            }
            // A negative t means the host already lies beyond that inset edge, so that axis is
            // left out instead of producing a negative cap.
            if (t >= 0.0D) {
                tMax = Math.min(tMax, t);
            }
        }
        if (Math.abs(dz) > 1.0E-6D) {
            double t;
            if (dz > 0.0D) {
                t = (maxZ - hz) / dz;
            } else {
                t = (minZ - hz) / dz;
            }
            if (t >= 0.0D) {
                tMax = Math.min(tMax, t);
            }
        }

        // No usable edge leaves tMax infinite, which becomes 0 here, so the cap falls back to the
        // current distance.
        if (!Double.isFinite(tMax) || tMax < 0.0D) {
            tMax = 0.0D;
        }

        // The cap is the current distance plus the room behind the host. In the example above,
        // dist 5 plus 4.25 gives 9.25.
        double cap = dist + Math.max(0.0D, tMax);
        if (cap < dist) {
            cap = dist;
        }
        // In a border of 8 or less the allowed growth is at most 0.25 beyond the current distance,
        // however much room the ray test found.
        if (size <= 8.0D) {
            cap = Math.min(cap, dist + 0.25D);
            if (cap < dist) {
                cap = dist;
            }
        }
        return cap;
    }

    /**
     * Called every tactics tick after the tuning update. It overrides the goal's preferred-range
     * field while the border limits backing off, and writes the saved original back once the limit
     * no longer applies. It uses tm_taczGunIdStr, so a gun change while clamped re-saves the new
     * gun's value.
     */
    private void tm_maybeClampPreferredRangeForWorldBorder(Mob host, LivingEntity target, double dist) {
        Field f = tm_getTaczPreferredRangeField();
        if (f == null || host == null || target == null) {
            return;
        }
        WorldBorder border = null;
        try {
            if (host.m_9236_() instanceof ServerLevel sl) {
                border = sl.m_6857_();
            }
        } catch (Throwable ignored) {}
        // Without a readable border, any active clamp is undone before the state is cleared.
        if (border == null) {
            if (tm_taczPreferredRangeClamped && tm_taczPreferredRangeSaved > 0.0D) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0D;
            tm_taczPreferredRangeSavedGunId = null;
            return;
        }
        double size = 0.0D;
        try {
            size = border.m_61959_();
        } catch (Throwable ignored) {}
        // Sizes of 5.9999967E7 or more are handled as no effective border. Any clamp is restored
        // and the stall counters are reset.
        if (size >= 5.9999967E7D) {
            if (tm_taczPreferredRangeClamped && tm_taczPreferredRangeSaved > 0.0D) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0D;
            tm_taczPreferredRangeSavedGunId = null;
            tm_taczBorderRangeStuckTicks = 0;
            tm_taczBorderRangeLastDist = -1.0D;
            return;
        }

        boolean hasLos = false;
        try {
            hasLos = host.m_21574_().m_148306_(target);
        } catch (Throwable ignored) {}
        // Stall counting runs only in a border of size 32 or less while the sensing check sees the
        // target. The count grows while the distance stays within 0.15 of the previous tick and is
        // capped at 2000. Any larger change, or leaving these conditions, resets it.
        boolean smallArena = size > 0.0D && size <= 32.0D;
        if (smallArena && hasLos) {
            if (tm_taczBorderRangeLastDist >= 0.0D && Math.abs(dist - tm_taczBorderRangeLastDist) < 0.15D) {
                tm_taczBorderRangeStuckTicks = Math.min(tm_taczBorderRangeStuckTicks + 1, 2000);
            } else {
                tm_taczBorderRangeStuckTicks = 0;
            }
            tm_taczBorderRangeLastDist = dist;
        } else {
            tm_taczBorderRangeStuckTicks = 0;
            tm_taczBorderRangeLastDist = -1.0D;
        }

        // The field must currently hold a positive finite value. Otherwise nothing is saved or
        // written, so a field that cannot be read is never overwritten.
        double cur = tm_getFieldAsDouble(f, this);
        if (cur <= 0.0D || Double.isNaN(cur) || Double.isInfinite(cur)) {
            return;
        }

        // After 20 stalled ticks the preferred range is pinned to the current distance. This
        // clears an unreachable preferred range in a tiny arena. The original is saved only when
        // no clamp is active yet or the gun id changed, so a clamped value is never saved as the
        // original.
        if (smallArena && hasLos && tm_taczBorderRangeStuckTicks >= 20) {
            String gunId = tm_taczGunIdStr;
            if (!tm_taczPreferredRangeClamped || (gunId != null && !gunId.equals(tm_taczPreferredRangeSavedGunId))) {
                tm_taczPreferredRangeSaved = cur;
                tm_taczPreferredRangeSavedGunId = gunId;
            }
            tm_taczPreferredRangeClamped = true;
            // A write is skipped when the field is already within 0.05 of the distance, which
            // avoids rewriting it every tick while the distance only jitters.
            if (Math.abs(cur - dist) > 0.05D) {
                tm_setFieldNumber(f, this, dist);
            }
            return;
        }

        double cap = tm_computeBorderPreferredRangeCap(host, target, dist, border);
        // The clamp applies when the current preferred range exceeds the border cap by more than
        // 0.001. Example: cur 20 with a cap of 9.25 writes 9.25 and keeps 20 for later.
        boolean needClamp = cap >= 0.0D && cur > cap + 1.0E-3D;
        if (needClamp) {
            String gunId = tm_taczGunIdStr;
            if (!tm_taczPreferredRangeClamped || (gunId != null && !gunId.equals(tm_taczPreferredRangeSavedGunId))) {
                tm_taczPreferredRangeSaved = cur;
                tm_taczPreferredRangeSavedGunId = gunId;
            }
            tm_taczPreferredRangeClamped = true;
            tm_setFieldNumber(f, this, cap);
            return;
        }
        // The cap no longer binds, so the saved original is written back and the state is cleared.
        // This runs at most once per clamp episode.
        if (tm_taczPreferredRangeClamped) {
            if (tm_taczPreferredRangeSaved > 0.0D) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0D;
            tm_taczPreferredRangeSavedGunId = null;
        }
    }

    @Inject(method = {"tick", "m_8037_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onTickStart(CallbackInfo ci) {
        logOnce();
        
        // A downed host clears bunny-hop crouching and the sprint boost, then calls
        // m_21573_().m_26573_(), m_21561_(false), m_6710_(null) and, if m_6117_() is true,
        // m_5810_(). Each call has its own try so one failure does not skip the rest. Cancelling
        // at HEAD skips the goal's tick body and therefore the TAIL hook too.
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try { host.m_21561_(false); } catch (Throwable ignored) {}
                try { host.m_6710_(null); } catch (Throwable ignored) {}
                try { if (host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        
        // The same shutdown is used when the host's m_19880_() collection contains
        // "tm_reviving_lock". A second lookup of the host keeps the two checks independent if the
        // first throws.
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try { host.m_21561_(false); } catch (Throwable ignored) {}
                try { host.m_6710_(null); } catch (Throwable ignored) {}
                try { if (host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        
        // The suppression handling runs first so that widened radius and timer fields are already
        // set when the tactics and the goal body read them this tick.
        forceGunAttackForSuppressionTarget();
        applyGunTactics();
    }

    /**
     * With the integration disabled the boost is cleared and the counter reset. Without Sprintify
     * present only the counter is reset. When active, the consecutive tick count and the
     * step-height config flag are passed to applyBoost each call.
     */
    private void tm_applySprintifyBoost(Mob host, boolean active) {
        if (host == null) {
            return;
        }
        if (!TeamConfig.COMMON.enableSprintifyIntegration.get()) {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
            return;
        }
        if (!SprintifyCompat.isPresent()) {
            tm_sprintTicks = 0;
            return;
        }
        if (active) {
            tm_sprintTicks = Math.min(tm_sprintTicks + 1, Integer.MAX_VALUE);
            SprintifyCompat.applyBoost(host, tm_sprintTicks, TeamConfig.COMMON.sprintifyApplyStepHeight.get());
        } else {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * HEAD has normally run applyGunTactics already this tick, so the tm_lastTacticsTick guard
     * makes this call return at once. It only does work when the HEAD run returned before
     * recording the tick.
     */
    @Inject(method = {"tick", "m_8037_"}, at = @At("TAIL"), require = 0, remap = false)
    private void onTickEnd(CallbackInfo ci) {
        applyGunTactics();
    }
    
    /**
     * Returning false for downed or revive-locked hosts keeps the goal from starting. Otherwise
     * the suppression adjustments are applied before the goal's own canUse reads the target and
     * radius.
     */
    @Inject(method = {"canUse", "m_8036_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        
        forceGunAttackForSuppressionTarget();
    }
    
    /**
     * Same gate as onCanUse, so a host that becomes downed or revive-locked mid-fight makes the
     * goal stop on its next check.
     */
    @Inject(method = {"canContinueToUse", "m_8045_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        
        forceGunAttackForSuppressionTarget();
    }
    
    /**
     * Only applies the suppression adjustments and never changes the returned value.
     */
    @Inject(method = {"requiresUpdateEveryTick", "m_183429_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        
        forceGunAttackForSuppressionTarget();
    }
    
    /**
     * Clears bunny-hop state, which also releases the crouch, and the sprint boost, so neither
     * outlasts the goal.
     */
    @Inject(method = {"stop", "m_8041_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        tm_clearBhop(getHostMob());
        tm_applySprintifyBoost(getHostMob(), false);
    }
    
    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[TaczGunAttackMixin] MIXIN LOADED AND ACTIVE!");
            }
        }
    }
    
    /**
     * A target counts as a suppression target when SuppressionDummyUtil recognises it directly, or
     * when its team id is the dummy id derived from the host's team.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        if (entity == null || mob == null) {
            return false;
        }
        
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        
        // Suppression dummies of team N are registered under team id -(N + 1)
        if (mobTeam > 0) {
            // Example: a host on team 3 treats entities on team -4 as its dummies. Team ids of 0
            // or less skip this test.
            int expectedDummyTeam = -(mobTeam + 1);
            if (entityTeam == expectedDummyTeam) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Runs from several hooks. First it undoes any earlier radius widening if the target changed,
     * then, for suppression targets only, it starts the attack and rewrites the goal's timing and
     * radius fields by reflection, so the goal shoots a dummy that may be far away.
     */
    private void forceGunAttackForSuppressionTarget() {
        Mob m = getHostMob();
        if (m == null) {
            return;
        }
        
        LivingEntity target = m.m_5448_();
        // Give back the attack radius widened for a suppression target once the target is another
        if (tm_widenedRadiusField != null && (target == null || !isSuppressionTarget(target, m))) {
            try {
                // The saved original is written back and the marker cleared, so the restore
                // happens once per widening.
                tm_widenedRadiusField.set(this, tm_savedRadius);
            } catch (Throwable ignored) {}
            tm_widenedRadiusField = null;
        }
        if (target == null || !isSuppressionTarget(target, m)) {
            return;
        }
        
        // For a suppression target the host calls m_21561_(true), then m_6672_ with the main hand
        // when m_6117_() is false.
        try {
            m.m_21561_(true);
            
            try {
                if (!m.m_6117_()) {
                    m.m_6672_(InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}
            
            // setChargingCrossbow is looked up by name on the host's runtime class. Mobs without
            // it throw here, which is swallowed.
            try {
                Method setCharging = m.getClass().getMethod("setChargingCrossbow", boolean.class);
                setCharging.setAccessible(true);
                setCharging.invoke(m, true);
            } catch (Throwable ignored) {}
            
            Field fSee = null;
            Integer oldSeeTime = null;
            
            // The search checks seeTime, then seeTimeTicks, on each class up the hierarchy and
            // stops at the first hit. The old value is kept only for the debug log, and the field
            // is set to 20.
            for (Class<?> c = this.getClass(); c != null && fSee == null; c = c.getSuperclass()) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
            }
            
            if (fSee != null) {
                fSee.setAccessible(true);
                try {
                    oldSeeTime = (Integer) fSee.get(this);
                } catch (Throwable ignored) {}
                fSee.set(this, 20);
            }
            
            // Defaults to 64 when the goal has no attackRadiusSqr field or it holds neither Float
            // nor Double, so far is judged against that.
            double radiusSqr = 64.0;
            Field fRad = null;
            try {
                for (Class<?> c = this.getClass(); c != null && fRad == null; c = c.getSuperclass()) {
                    try { fRad = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                }
                if (fRad != null) {
                    fRad.setAccessible(true);
                    Object v = fRad.get(this);
                    if (v instanceof Float) {
                        radiusSqr = ((Float) v).doubleValue();
                    } else if (v instanceof Double) {
                        radiusSqr = (Double) v;
                    }
                }
            } catch (Throwable ignored) {}
            
            // d2 is compared with the squared radius, so both sides are squared distances.
            double d2 = m.m_20280_(target);
            boolean far = d2 > radiusSqr;
            
            // Widen the goal's attack radius so the dummy counts as in range
            try {
                if (fRad != null && far) {
                    // The radius is set to just past the target. Example: d2 400 with a radius of
                    // 64 writes 401. The original is saved only on the first widening, so later
                    // widenings never save an already widened value.
                    double need = d2 + 1.0;
                    if (radiusSqr < need) {
                        if (tm_widenedRadiusField == null) {
                            tm_savedRadius = fRad.get(this);
                            tm_widenedRadiusField = fRad;
                        }
                        if (fRad.getType() == float.class || fRad.getType() == Float.class) {
                            fRad.set(this, (float) need);
                        } else {
                            fRad.set(this, need);
                        }
                        radiusSqr = need;
                        far = false;
                    }
                }
            } catch (Throwable ignored) {}
            
            Field fDelay = null;
            for (Class<?> c = this.getClass(); c != null && fDelay == null; c = c.getSuperclass()) {
                try { fDelay = c.getDeclaredField("attackDelay"); } catch (Throwable ignored) {}
                if (fDelay == null) try { fDelay = c.getDeclaredField("attackTime"); } catch (Throwable ignored) {}
            }
            
            // The delay field is attackDelay, or else attackTime. It is forced to 1 when far with
            // a delay of 0, or when in range with a delay above 1. For example, a delay of 30 in
            // range becomes 1.
            if (fDelay != null) {
                fDelay.setAccessible(true);
                int old = 0;
                try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}
                
                if (far && old == 0) {
                    fDelay.set(this, 1);
                } else if (!far && old > 1) {
                    fDelay.set(this, 1);
                }
            }
            
            // Logs only in debug mode and only on ticks where the host's f_19797_ is a multiple of
            // 40.
            if (TeamConfig.COMMON.debug.get() && (m.f_19797_ % 40 == 0)) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] TACZ: {} targeting {} - seeTime: {} -> {}", 
                    m.m_7755_().getString(),
                    target.m_7755_().getString(),
                    oldSeeTime != null ? oldSeeTime : "?",
                    20);
            }
            
        } catch (Throwable ignored) {}
    }
    
    private void applyGunTactics() {
        Mob host = getHostMob();
        if (host == null) {
            return;
        }

        // Run once per game tick (tick is hooked at HEAD and TAIL), so the tick counters keep their configured pace
        try {
            long t = host.m_9236_().m_46467_();
            if (t == tm_lastTacticsTick) {
                return;
            }
            // The tick is recorded before any other work. A host with no target or an early return
            // still uses up this tick's run, so the TAIL call does nothing.
            tm_lastTacticsTick = t;
        } catch (Throwable ignored) {}

        try {
            // When OffscreenAiUtil turns tactics off, bunny hops and sprint are cleared and both
            // navigation flags are released, so the goal's own pathing is unrestricted.
            if (OffscreenAiUtil.shouldDisableCombatTactics(host)) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                tm_suppressNavigation = false;
                tm_allowNavOnce = false;
                return;
            }
        } catch (Throwable ignored) {}
        
        LivingEntity target = host.m_5448_();
        if (target == null) {
            return;
        }

        // The sprint boost stays active every tick that a target exists, including ticks spent in
        // skirmish moves and strafing.
        tm_applySprintifyBoost(host, true);

        // Default for the tick: the goal's navigation calls are blocked. Branches that start their
        // own move set tm_allowNavOnce to pass one call, and the range-chase branch lifts the
        // block.
        tm_allowNavOnce = false;
        tm_suppressNavigation = true;

        // The goal's boolean field named stopped is forced to false on every tactics tick,
        // searched up the class hierarchy. tm_applyFeintStrafe repeats this.
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException nf) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        Vec3 targetPos = target.m_20182_();

        try {
            // Records the target's position in the shared heatmap. tm_avoidMalice and tm_getMalice
            // later score candidate points with it.
            MaliceHeatmap.markEnemy(host.m_9236_(), target);
        } catch (Throwable ignored) {}

        long now = 0L;
        try {
            now = host.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        // Count consecutive game ticks in which the host has barely moved horizontally
        try {
            if (now != tm_lastStuckCheckTick) {
                double hx = host.m_20185_();
                double hz = host.m_20189_();
                if (Double.isFinite(tm_lastStuckX) && Double.isFinite(tm_lastStuckZ)) {
                    double mdx = hx - tm_lastStuckX;
                    double mdz = hz - tm_lastStuckZ;
                    double d2 = mdx * mdx + mdz * mdz;
                    // 0.0025 is 0.05 squared, so a tick counts as stuck when the host moved less
                    // than 0.05 blocks. For example, a move of 0.03 in X adds one to the count.
                    if (d2 < 0.0025D) {
                        tm_stuckPosTicks = Math.min(tm_stuckPosTicks + 1, 2000);
                    } else {
                        tm_stuckPosTicks = 0;
                    }
                }
                tm_lastStuckX = hx;
                tm_lastStuckZ = hz;
                tm_lastStuckCheckTick = now;
            }
        } catch (Throwable ignored) {}

        CompoundTag tag = host.getPersistentData();

        // An AMBUSH order for the host's team skips starting the attack, skirmish moves, the arena
        // escape, range chasing, under-fire handling and strafing. Look control still runs.
        boolean ambushHold = false;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            ambushHold = order == TeamOrders.Order.AMBUSH;
        } catch (Throwable ignored) {}

        try {
            // Outside an ambush the host calls m_6672_ with the main hand whenever m_6117_() is
            // false.
            if (!ambushHold && !host.m_6117_()) {
                host.m_6672_(InteractionHand.MAIN_HAND);
            }
        } catch (Throwable ignored) {}

        // Continue an ongoing skirmish move stored in persistent data
        long skirmishUntil = 0L;
        try { skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil"); } catch (Throwable ignored) {}
        // The skirmish deadline is inclusive. The stored point is clamped to the border again and
        // written back every tick, so a shrinking border keeps it inside.
        if (!ambushHold && now <= skirmishUntil) {
            double tx = tag.m_128459_("TM_GunSkirmishX");
            double ty = tag.m_128459_("TM_GunSkirmishY");
            double tz = tag.m_128459_("TM_GunSkirmishZ");
            Vec3 sk = new Vec3(tx, ty, tz);
            sk = tm_clampToWorldBorder(host, sk, 0.75D);
            try {
                tag.m_128347_("TM_GunSkirmishX", sk.f_82479_);
                tag.m_128347_("TM_GunSkirmishY", sk.f_82480_);
                tag.m_128347_("TM_GunSkirmishZ", sk.f_82481_);
            } catch (Throwable ignored) {}
            try {
                // A climb is requested when the vertical gap exceeds 1.75, the host's f_19862_
                // flag is set, or the host has been stuck for 10 or more ticks.
                double v = Math.abs(sk.f_82480_ - host.m_20186_());
                if (v > 1.75D || host.f_19862_ || tm_stuckPosTicks >= 10) {
                    StrategicClimbManager.maybeRequestClimbForMove(host, sk, tm_stuckPosTicks);
                }
            } catch (Throwable ignored) {}
            // The current path is cleared before NavLimiter may start a new one. tm_allowNavOnce
            // then lets one guarded navigation call in the goal's tick body through.
            tm_stopNavigation(host);
            tm_allowNavOnce = true;
            try {
                // No move is issued when the host is in or just above the tagged fluid, or when
                // the destination block holds it.
                if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, sk)) {
                    NavLimiter.maybeMoveTo(host, sk.f_82479_, sk.f_82480_, sk.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) {}

            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                try {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                    host.m_21563_().m_24960_(target, yaw, pitch);
                } catch (Throwable ignored) {}
            }

            // fromSkirmish is true, so strafing adds velocity on top of the skirmish path without
            // clearing it. The return skips the rest of the tick.
            tm_applyFeintStrafe(host, target, true);
            return;
        }

        boolean hasLos = false;
        try {
            hasLos = host.m_21574_().m_148306_(target);
        } catch (Throwable ignored) {}

        if (!hasLos) {
            tm_gunNoLosTicks++;
        } else {
            tm_gunNoLosTicks = 0;
        }

        // inRange needs a positive detection range. A range of 0, or an exception from
        // DetectionUtil, makes inRange false, which can later trigger lostFovOutOfRange.
        double detectionRange = 0.0D;
        try {
            detectionRange = DetectionUtil.getDetectionRange(host, target);
        } catch (Throwable ignored) {}

        double dxAll = target.m_20185_() - host.m_20185_();
        double dzAll = target.m_20189_() - host.m_20189_();
        // Horizontal distance only, so height differences do not change range decisions.
        double dist = Math.sqrt(dxAll * dxAll + dzAll * dzAll);
        boolean inRange = detectionRange > 0.0D && dist <= detectionRange;
        boolean hasFov = false;
        try {
            hasFov = DetectionUtil.isTargetInFov(host, target);
        } catch (Throwable ignored) {}

        // Stuck inside a small bordered arena: step away from the target and sideways
        if (!ambushHold && tm_stuckPosTicks >= 20) {
            try {
                if (host.m_9236_() instanceof ServerLevel sl) {
                    WorldBorder wb = sl.m_6857_();
                    if (wb != null) {
                        double bSize = wb.m_61959_();
                        // The escape only applies in borders larger than 0 and at most 32, below
                        // the no-border threshold.
                        if (bSize > 0.0D && bSize <= 32.0D && bSize < 5.9999967E7D) {
                            double ax = host.m_20185_() - target.m_20185_();
                            double az = host.m_20189_() - target.m_20189_();
                            double al = Math.sqrt(ax * ax + az * az);
                            // If the host and target share a position there is no away direction,
                            // so a random angle from m_188500_ is used instead.
                            if (al < 1.0E-4D) {
                                double ang = host.m_217043_().m_188500_() * Math.PI * 2.0D;
                                ax = Math.cos(ang);
                                az = Math.sin(ang);
                                al = 1.0D;
                            }
                            ax /= al;
                            az /= al;

                            double perpX = -az;
                            double perpZ = ax;
                            double side = host.m_217043_().m_188499_() ? 1.0D : -1.0D;
                            // The destination is 3.5 away from the target and 2 to a random side.
                            // Example: host at (0,0), target at (-5,0), side +1: away is (1,0),
                            // perp is (0,1), dest is (3.5,2) before the border clamp.
                            double away = 3.5D;
                            double sideStep = 2.0D;
                            Vec3 dest = new Vec3(
                                host.m_20185_() + ax * away + perpX * sideStep * side,
                                host.m_20186_(),
                                host.m_20189_() + az * away + perpZ * sideStep * side
                            );
                            dest = tm_clampToWorldBorder(host, dest, 0.75D);

                            // The move is skipped when the clamped point is within 1.0, by
                            // m_82557_, of the host's position, for example when the border pushes
                            // it back onto the host.
                            if (dest.m_82557_(host.m_20182_()) > 1.0D) {
                                try {
                                    double v = Math.abs(dest.f_82480_ - host.m_20186_());
                                    if (v > 1.75D || host.f_19862_ || tm_stuckPosTicks >= 10) {
                                        StrategicClimbManager.maybeRequestClimbForMove(host, dest, tm_stuckPosTicks);
                                    }
                                } catch (Throwable ignored) {}
                                try {
                                    // A 20-tick skirmish is stored, so following ticks continue
                                    // toward this point through the skirmish branch above.
                                    tag.m_128356_("TM_GunSkirmishUntil", now + 20L);
                                    tag.m_128347_("TM_GunSkirmishX", dest.f_82479_);
                                    tag.m_128347_("TM_GunSkirmishY", dest.f_82480_);
                                    tag.m_128347_("TM_GunSkirmishZ", dest.f_82481_);
                                } catch (Throwable ignored) {}

                                tm_stopNavigation(host);
                                tm_allowNavOnce = true;
                                boolean moved = false;
                                try {
                                    if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, dest)) {
                                        moved = NavLimiter.maybeMoveTo(host, dest.f_82479_, dest.f_82480_, dest.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                                    }
                                } catch (Throwable ignored) {
                                    moved = false;
                                }

                                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                                    try {
                                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                                        host.m_21563_().m_24960_(target, yaw, pitch);
                                    } catch (Throwable ignored) {}
                                }

                                // The stuck counter is cleared either way. If NavLimiter did not
                                // start a move, the tick falls through to the normal range and
                                // skirmish logic.
                                tm_stuckPosTicks = 0;
                                if (moved) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        boolean taczAllowChaseForRange = false;
        boolean taczRangeTooClose = false;
        try {
            tm_updateTaczGunTuning(host);
            // Preferred-range logic needs gun data and both config switches. Unless the config
            // allows otherwise, it also needs a positive detection range.
            if (tm_taczHasData && TeamConfig.COMMON.taczGunTacticsEnabled.get()
                    && TeamConfig.COMMON.taczGunPreferredRangeEnabled.get()) {
                boolean requireDet = TeamConfig.COMMON.taczGunPreferredRangeRequireDetectionRange.get();
                if (!requireDet || detectionRange > 0.0D) {
                    // Each known gun type uses its own min/max fractions. An unknown type keeps 0
                    // and 0, which makes both desired bounds clamp to absMin.
                    String type = tm_taczType;
                    double minFrac = 0.0D;
                    double maxFrac = 0.0D;
                    if ("shotgun".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeShotgunMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeShotgunMaxFrac.get();
                    } else if ("smg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSmgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSmgMaxFrac.get();
                    } else if ("pistol".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangePistolMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangePistolMaxFrac.get();
                    } else if ("rifle".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRifleMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRifleMaxFrac.get();
                    } else if ("mg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeMgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeMgMaxFrac.get();
                    } else if ("sniper".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSniperMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSniperMaxFrac.get();
                    } else if ("rpg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRpgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRpgMaxFrac.get();
                    }
                    // absMax is lowered to the border size when a finite border is smaller.
                    // Example: absMax 64 in a 20-wide border becomes 20.
                    double absMin = TeamConfig.COMMON.taczGunPreferredRangeAbsMin.get();
                    double absMax = TeamConfig.COMMON.taczGunPreferredRangeAbsMax.get();

                    try {
                        if (host.m_9236_() instanceof ServerLevel sl) {
                            WorldBorder wb = sl.m_6857_();
                            if (wb != null) {
                                double bSize = wb.m_61959_();
                                if (bSize < 5.9999967E7D && bSize > 0.0D) {
                                    if (absMax > bSize) {
                                        absMax = bSize;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Inverted bounds are swapped, so the clamp below always gets min <= max.
                    if (absMax < absMin) {
                        double tmp = absMax;
                        absMax = absMin;
                        absMin = tmp;
                    }
                    if (absMax < absMin) {
                        absMax = absMin;
                    }

                    // Desired bounds are the detection range times the fractions, clamped to the
                    // absolute bounds. Example with assumed values: range 48, fractions 0.1 and
                    // 0.3, bounds 4 and 64 give [4.8, 14.4].
                    double desiredMin = -1.0D;
                    double desiredMax = -1.0D;
                    if (detectionRange > 0.0D) {
                        desiredMin = tm_clamp(detectionRange * minFrac, absMin, absMax);
                        desiredMax = tm_clamp(detectionRange * maxFrac, absMin, absMax);
                    }

                    // Shotgun, SMG and pistol holders chase when they are beyond desiredMax with
                    // line of sight. Sniper, RPG and MG holders are flagged too close inside
                    // desiredMin, and other types get neither flag.
                    boolean closeRangeType = ("shotgun".equals(type) || "smg".equals(type) || "pistol".equals(type));
                    boolean longRangeType = ("sniper".equals(type) || "rpg".equals(type) || "mg".equals(type));
                    if (desiredMin > 0.0D && desiredMax > 0.0D) {
                        if (closeRangeType && dist > desiredMax && hasLos) {
                            taczAllowChaseForRange = true;
                        }
                        if (longRangeType && dist < desiredMin) {
                            taczRangeTooClose = true;
                        }
                    }

                    tm_maybeLogTaczTuning(host, dist, detectionRange, desiredMin, desiredMax);
                }
            }
        } catch (Throwable ignored) {
            tm_resetTaczGunTuning();
        }

        try {
            tm_maybeClampPreferredRangeForWorldBorder(host, target, dist);
        } catch (Throwable ignored) {}

        // Too-close long-range guns push backward 10% harder. tm_applyFeintStrafe multiplies the
        // forward push by this value.
        tm_taczBackoffScale = taczRangeTooClose ? 1.1f : 1.0f;

        // Close-range gun too far from the target: let the goal's own navigation chase
        if (!ambushHold && taczAllowChaseForRange) {
            try {
                double v = Math.abs(target.m_20186_() - host.m_20186_());
                if (v > 1.75D || host.f_19862_ || tm_stuckPosTicks >= 10) {
                    StrategicClimbManager.maybeRequestClimbForMove(host, target.m_20182_(), tm_stuckPosTicks);
                }
            } catch (Throwable ignored) {}

            // Lifting the block lets the goal's own movement calls in its tick body approach the
            // target. Returning skips skirmish and strafing for this tick.
            tm_suppressNavigation = false;
            try {
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                    host.m_21563_().m_24960_(target, yaw, pitch);
                }
            } catch (Throwable ignored) {}
            return;
        }

        LivingEntity attacker = null;
        boolean underFire = false;
        try {
            // The host counts as under fire when its m_21188_() entity is alive and the host's
            // f_19797_ minus m_21213_() is at most the window. Example: window 60, stamp 1000,
            // tick 1050 is under fire, and tick 1061 is not.
            if (!ambushHold && TeamConfig.COMMON.gunUnderFireEnabled.get()) {
                int window = TeamConfig.COMMON.gunUnderFireWindowTicks.get();
                if (window > 0) {
                    attacker = host.m_21188_();
                    if (attacker != null && attacker.m_6084_()) {
                        int stamp = host.m_21213_();
                        if ((host.f_19797_ - stamp) <= window) {
                            underFire = true;
                            try {
                                int myTeam = TeamManager.getTeamId(host.m_20148_());
                                int otherTeam = TeamManager.getTeamId(attacker.m_20148_());
                                // Teammates on the same non-zero team, and allies not flagged
                                // secret-hostile, do not count, so friendly hits never start
                                // evasion.
                                if (myTeam != 0 && otherTeam == myTeam) {
                                    underFire = false;
                                } else if (myTeam != 0 && otherTeam != 0
                                        && AllianceManager.isAllied(myTeam, otherTeam)
                                        && !AllianceManager.isSecretHostile(myTeam, otherTeam)) {
                                    underFire = false;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        

        boolean enemySeesMe = false;
        try {
            // For mob targets, being seen needs both the field-of-view test and m_142582_. For
            // other entities m_142582_ alone decides.
            if (target instanceof Mob enemyMob) {
                boolean enemyFov = DetectionUtil.isTargetInFov(enemyMob, host);
                boolean enemyLos = enemyMob.m_142582_(host);
                enemySeesMe = enemyFov && enemyLos;
            } else {
                enemySeesMe = target.m_142582_(host);
            }
        } catch (Throwable ignored) {}
        
        if (enemySeesMe) {
            tm_enemySeesMeTicks++;
        } else {
            tm_enemySeesMeTicks = 0;
        }

        boolean outOfAmmo = false;
        try {
            outOfAmmo = tm_isOutOfAmmo(host);
        } catch (Throwable ignored) {}
        
        // True when the target is outside the field of view and also out of detection range.
        boolean lostFovOutOfRange = !hasFov && !inRange;

        int cantShootMask = 0;
        boolean preferSkirmishWhenCantShoot = false;
        try {
            preferSkirmishWhenCantShoot = TeamConfig.COMMON.taczGunPreferSkirmishWhenCantShoot.get();
        } catch (Throwable ignored) {}
        // The can't-shoot mask is built only when the config prefers skirmishing in that case and
        // no ambush holds. Otherwise cantShoot stays false.
        if (!ambushHold && preferSkirmishWhenCantShoot) {
            try {
                cantShootMask = tm_getTaczCantShootMask(host);
            } catch (Throwable ignored) {}
            tm_maybeLogTaczCantShoot(host, cantShootMask);
        }
        boolean cantShoot = (cantShootMask != 0);

        // Skirmish triggers and cover triggers differ only in cantShoot. Being unable to fire
        // alone causes a sidestep and no cover search.
        boolean shouldSkirmish = outOfAmmo
                || lostFovOutOfRange
                || (tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get())
                || (tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get())
                || cantShoot
                || underFire;
        
        boolean allowCoverSearch = outOfAmmo
                || lostFovOutOfRange
                || (tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get())
                || (tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get())
                || underFire;

        if (!ambushHold && shouldSkirmish) {
            Vec3 cover = null;

            // When under fire from a live attacker, cover is judged against the attacker and the
            // sidestep angles are taken from it, instead of from the target.
            Vec3 threatPosForCover = targetPos;
            LivingEntity evadeRef = target;
            try {
                if (underFire && attacker != null && attacker.m_6084_()) {
                    evadeRef = attacker;
                    threatPosForCover = attacker.m_20182_();
                }
            } catch (Throwable ignored) {}
            
            if (allowCoverSearch) {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
                int tmTeam = 0;
                try {
                    tmTeam = TeamManager.getTeamId(host.m_20148_());
                } catch (Throwable ignored) {
                    tmTeam = 0;
                }
                // Hosts on a positive team use the team-aware cover search. Any other team id, or
                // a failed lookup, uses the plain search.
                if (tmTeam > 0) {
                    cover = CoverFinder.findCoverForTeam(host, tmTeam, host.m_20182_(), threatPosForCover, radius, minH, samples);
                } else {
                    cover = CoverFinder.findCover(host, host.m_20182_(), threatPosForCover, radius, minH, samples);
                }
            }

            if (cover != null) {
                // The cover point is moved 0.6 to 1.2 blocks perpendicular to the threat line, on
                // the current strafe side.
                double dx = evadeRef.m_20185_() - host.m_20185_();
                double dz = evadeRef.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_gunStrafeRight ? (Math.PI / 2.0) : (-Math.PI / 2.0));
                double amp = 0.6 + host.m_217043_().m_188500_() * 0.6;
                Vec3 coverAdj = new Vec3(
                    cover.f_82479_ + Math.cos(perp) * amp,
                    cover.f_82480_,
                    cover.f_82481_ + Math.sin(perp) * amp
                );
                // Order matters. Malice avoidance can move the point toward the target, so the
                // distance check runs again after it, and the border clamp comes last so the
                // stored point is always inside the border, even if that undoes some distance.
                coverAdj = tm_keepDistance(host, target, coverAdj);
                coverAdj = tm_avoidMalice(host, coverAdj, targetPos);
                coverAdj = tm_keepDistance(host, target, coverAdj);
                coverAdj = tm_clampToWorldBorder(host, coverAdj, 0.75D);
                try {
                    // The configured cover duration is scaled by the gun's skirmish scale.
                    // Example: 40 ticks at 1.3 stores now + 52.
                    int dur = tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(), tm_taczSkirmishDurationScale);
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", coverAdj.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", coverAdj.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", coverAdj.f_82481_);
                } catch (Throwable ignored) {}

                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                boolean moved = false;
                try {
                    if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, coverAdj)) {
                        moved = NavLimiter.maybeMoveTo(host, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }

                // Reload is attempted only when out of ammo or when the target is lost out of
                // range, not when merely seen or under fire.
                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!host.m_6117_()) {
                            host.m_6672_(InteractionHand.MAIN_HAND);
                        }
                    } catch (Throwable ignored) {}
                    tm_tryReload(host);
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        host.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                // If no move started, the tick falls through to the strafe and look logic below.
                if (moved) {
                    return;
                }
            } else {
                // No cover: sidestep left or right, preferring the side with less malice
                double dx = evadeRef.m_20185_() - host.m_20185_();
                double dz = evadeRef.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                // Can't-shoot sidesteps are shorter: 3 plus up to 2 times the random value,
                // against 4 plus up to 2.5 times it otherwise.
                double sidestep = (cantShoot ? 3.0 : 4.0) + host.m_217043_().m_188500_() * (cantShoot ? 2.0 : 2.5);
                double leftAng = ang + Math.PI / 2.0;
                double rightAng = ang - Math.PI / 2.0;
                Vec3 left = new Vec3(
                    host.m_20185_() + Math.cos(leftAng) * sidestep,
                    host.m_20186_(),
                    host.m_20189_() + Math.sin(leftAng) * sidestep
                );
                Vec3 right = new Vec3(
                    host.m_20185_() + Math.cos(rightAng) * sidestep,
                    host.m_20186_(),
                    host.m_20189_() + Math.sin(rightAng) * sidestep
                );

                left = tm_keepDistance(host, target, tm_avoidMalice(host, left, targetPos));
                right = tm_keepDistance(host, target, tm_avoidMalice(host, right, targetPos));
                double leftPenalty = tm_getMalice(host, left);
                double rightPenalty = tm_getMalice(host, right);
                Vec3 chosen;
                // The side with less malice wins only by more than 0.001. Otherwise the current
                // strafe side decides. When malice is disabled both penalties are 0, so strafe
                // side always decides.
                if (leftPenalty + 1e-3 < rightPenalty) {
                    chosen = left;
                } else if (rightPenalty + 1e-3 < leftPenalty) {
                    chosen = right;
                } else {
                    chosen = tm_gunStrafeRight ? right : left;
                }

                chosen = tm_clampToWorldBorder(host, chosen, 0.75D);

                try {
                    int dur = tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishSideDurationTicks.get(), tm_taczSkirmishDurationScale);
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", chosen.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", chosen.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", chosen.f_82481_);
                } catch (Throwable ignored) {}

                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                boolean moved = false;
                try {
                    if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, chosen)) {
                        moved = NavLimiter.maybeMoveTo(host, chosen.f_82479_, chosen.f_82480_, chosen.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }

                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!host.m_6117_()) {
                            host.m_6672_(InteractionHand.MAIN_HAND);
                        }
                    } catch (Throwable ignored) {}
                    tm_tryReload(host);
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        host.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                if (moved) {
                    return;
                }
            }
        }

        // Strafing runs with line of sight, or when the target is in range but outside the field
        // of view. It is skipped when the host cannot shoot and the config prefers skirmishing
        // then.
        if (!ambushHold
                && (hasLos || (!hasFov && inRange))
                && !(preferSkirmishWhenCantShoot && cantShoot)) {
            tm_applyFeintStrafe(host, target, false);
        }

        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                try {
                    host.m_21563_().m_24960_(target, yaw, pitch);
                } catch (Throwable t) {
                    // m_148051_ is the fallback when the speed-limited look call throws.
                    host.m_21563_().m_148051_(target);
                }
                try {
                    double dx = target.m_20185_() - host.m_20185_();
                    double dz = target.m_20189_() - host.m_20189_();
                    // Body yaw is set straight at the target. Example: a target along +Z gives
                    // atan2 of 90 degrees minus 90, which is 0.
                    float yawDeg = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                    host.m_146922_(yawDeg);
                    host.m_5618_(yawDeg);
                    host.m_5616_(yawDeg);
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }
        if (ambushHold) {
            return;
        }
    }

    /**
     * Min is checked first, so with inverted bounds the result is min. For example, clamp(5, 10,
     * 3) returns 10.
     */
    private static double tm_clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Resolves the five synced-state getters by name on the class of the first host that reaches
     * here, and stores them statically for all later hosts. The early exit needs four of them; the
     * return reports true when any one exists.
     */
    private static boolean tm_initTaczSyncedStateReflection(Mob host) {
        if (tm_taczSynGetReloadState != null
                && tm_taczSynGetIsBolting != null
                && tm_taczSynGetDrawCoolDown != null
                && tm_taczSynGetShootCoolDown != null) {
            return true;
        }
        if (host == null) {
            return false;
        }
        try {
            if (tm_taczSynGetReloadState == null) {
                tm_taczSynGetReloadState = host.getClass().getMethod("getSynReloadState");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetIsBolting == null) {
                tm_taczSynGetIsBolting = host.getClass().getMethod("getSynIsBolting");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetDrawCoolDown == null) {
                tm_taczSynGetDrawCoolDown = host.getClass().getMethod("getSynDrawCoolDown");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetShootCoolDown == null) {
                tm_taczSynGetShootCoolDown = host.getClass().getMethod("getSynShootCoolDown");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetSprintTime == null) {
                tm_taczSynGetSprintTime = host.getClass().getMethod("getSynSprintTime");
            }
        } catch (Throwable ignored) {}
        return tm_taczSynGetReloadState != null
                || tm_taczSynGetIsBolting != null
                || tm_taczSynGetDrawCoolDown != null
                || tm_taczSynGetShootCoolDown != null
                || tm_taczSynGetSprintTime != null;
    }

    /**
     * Each reason is tested independently and its bit is OR'd in, so several can be reported at
     * once. Example: bolting plus shoot cooldown gives 2 | 8 = 10. Any invocation failure just
     * leaves that bit clear.
     */
    private int tm_getTaczCantShootMask(Mob host) {
        if (host == null) {
            return 0;
        }
        if (!tm_initTaczSyncedStateReflection(host)) {
            return 0;
        }

        int mask = 0;
        try {
            if (tm_taczSynGetReloadState != null) {
                Object reloadState = tm_taczSynGetReloadState.invoke(host);
                if (reloadState != null) {
                    try {
                        // The reload state is read through getStateType().isReloading(). If either
                        // method is missing, any state whose toString lacks "NOT_RELOADING" counts
                        // as reloading.
                        Method getStateType = reloadState.getClass().getMethod("getStateType");
                        Object st = getStateType.invoke(reloadState);
                        if (st != null) {
                            try {
                                Method isReloading = st.getClass().getMethod("isReloading");
                                Object v = isReloading.invoke(st);
                                if (v instanceof Boolean b && b) {
                                    mask |= TM_TACZ_CANTSHOOT_RELOADING;
                                }
                            } catch (Throwable ignored) {
                                String n = st.toString();
                                if (n != null && !n.contains("NOT_RELOADING")) {
                                    mask |= TM_TACZ_CANTSHOOT_RELOADING;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        String n = reloadState.toString();
                        if (n != null && !n.contains("NOT_RELOADING")) {
                            mask |= TM_TACZ_CANTSHOOT_RELOADING;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (tm_taczSynGetIsBolting != null) {
                Object v = tm_taczSynGetIsBolting.invoke(host);
                if (v instanceof Boolean b && b) {
                    mask |= TM_TACZ_CANTSHOOT_BOLTING;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (tm_taczSynGetDrawCoolDown != null) {
                Object v = tm_taczSynGetDrawCoolDown.invoke(host);
                // The draw cooldown counts when it is non-zero, including negative values. The
                // shoot cooldown only counts when positive.
                if (v instanceof Number n && n.longValue() != 0L) {
                    mask |= TM_TACZ_CANTSHOOT_DRAWING;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (tm_taczSynGetShootCoolDown != null) {
                Object v = tm_taczSynGetShootCoolDown.invoke(host);
                if (v instanceof Number n && n.longValue() > 0L) {
                    mask |= TM_TACZ_CANTSHOOT_COOLDOWN;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (tm_taczSynGetSprintTime != null) {
                Object v = tm_taczSynGetSprintTime.invoke(host);
                if (v instanceof Number n && n.floatValue() > 0.0f) {
                    mask |= TM_TACZ_CANTSHOOT_SPRINTING;
                }
            }
        } catch (Throwable ignored) {}

        return mask;
    }

    /**
     * In debug mode, logs whenever the can't-shoot state flips. While it stays true, it logs again
     * at most once per interval. A steady false state is never logged.
     */
    private void tm_maybeLogTaczCantShoot(Mob host, int cantShootMask) {
        try {
            if (host == null) {
                return;
            }
            if (!TeamConfig.COMMON.debug.get()) {
                return;
            }
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) {
                return;
            }
            boolean cantShoot = (cantShootMask != 0);
            long now = host.m_9236_().m_46467_();
            boolean changed = cantShoot != tm_taczLastCantShoot;
            if (!changed) {
                if (!cantShoot) {
                    return;
                }
                if (tm_taczLastCantShootLogTick >= 0L && (now - tm_taczLastCantShootLogTick) < interval) {
                    return;
                }
            }
            tm_taczLastCantShoot = cantShoot;
            tm_taczLastCantShootLogTick = now;
            StringBuilder sb = new StringBuilder();
            if ((cantShootMask & TM_TACZ_CANTSHOOT_RELOADING) != 0) {
                sb.append("reloading,");
            }
            if ((cantShootMask & TM_TACZ_CANTSHOOT_BOLTING) != 0) {
                sb.append("bolting,");
            }
            if ((cantShootMask & TM_TACZ_CANTSHOOT_DRAWING) != 0) {
                sb.append("drawing,");
            }
            if ((cantShootMask & TM_TACZ_CANTSHOOT_COOLDOWN) != 0) {
                sb.append("cooldown,");
            }
            if ((cantShootMask & TM_TACZ_CANTSHOOT_SPRINTING) != 0) {
                sb.append("sprinting,");
            }
            // Reasons are joined with trailing commas and the last comma is cut off, so
            // "bolting,cooldown," is logged as "bolting,cooldown".
            String reasons = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            TeamManagementMod.LOGGER.info("[TaczGunTactics] {} cantShoot={} reasons={}",
                    host.m_7755_().getString(),
                    cantShoot,
                    reasons);
        } catch (Throwable ignored) {}
    }

    /**
     * Rounds base times scale and limits the result to 0..6000. Example: 40 at 1.3 gives 52. A
     * base of zero or less gives 0. A non-positive or non-finite scale counts as 1.0.
     */
    private int tm_scaleDurationTicks(int base, float scale) {
        try {
            if (base <= 0) {
                return 0;
            }
            if (!(scale > 0.0f) || Float.isNaN(scale) || Float.isInfinite(scale)) {
                scale = 1.0f;
            }
            int scaled = (int) Math.round((double) base * (double) scale);
            if (scaled < 0) {
                scaled = 0;
            }
            if (scaled > 6000) {
                scaled = 6000;
            }
            return scaled;
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Resets flags and scales only. tm_taczGunIdStr and the refresh tick stay, so the refresh
     * throttle in tm_updateTaczGunTuning still holds after a reset.
     */
    private void tm_resetTaczGunTuning() {
        tm_taczHasData = false;
        tm_taczStrafeScale = 1.0f;
        tm_taczToggleIntervalScale = 1.0f;
        tm_taczSkirmishDurationScale = 1.0f;
        tm_taczBackoffScale = 1.0f;
    }

    /**
     * Static reflective handles for the gun API, shared by all instances. The index and gun-data
     * getters are resolved on the first object of each kind that is seen.
     */
    private static Class<?> tm_taczIGunClass;
    private static Method tm_taczGetGunId;
    private static Method tm_taczGetCommonGunIndex;
    private static Method tm_taczIndexGetType;
    private static Method tm_taczIndexGetGunData;
    private static Method tm_taczGunDataGetRoundsPerMinute;
    private static Method tm_taczGunDataGetBoltActionTime;
    private static Method tm_taczGunDataGetBoltFeedTime;
    private static Method tm_taczSynGetReloadState;
    private static Method tm_taczSynGetIsBolting;
    private static Method tm_taczSynGetDrawCoolDown;
    private static Method tm_taczSynGetShootCoolDown;
    private static Method tm_taczSynGetSprintTime;
    private static boolean tm_taczReflectionInitTried = false;

    /**
     * A single attempt per class load. Later calls report whether the gun interface, the gun id
     * getter and the index lookup were all found.
     */
    private static boolean tm_initTaczReflection() {
        if (tm_taczReflectionInitTried) {
            return tm_taczIGunClass != null && tm_taczGetGunId != null && tm_taczGetCommonGunIndex != null;
        }
        tm_taczReflectionInitTried = true;
        try {
            tm_taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            tm_taczGetGunId = tm_taczIGunClass.getMethod("getGunId", ItemStack.class);
            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            tm_taczGetCommonGunIndex = timelessApi.getMethod("getCommonGunIndex", ResourceLocation.class);
            return true;
        } catch (Throwable ignored) {
            tm_taczIGunClass = null;
            tm_taczGetGunId = null;
            tm_taczGetCommonGunIndex = null;
            return false;
        }
    }

    // Derives strafe/toggle/skirmish scales from the held TACZ gun's fire rate and bolt times
    private void tm_updateTaczGunTuning(Mob host) {
        if (host == null) {
            tm_resetTaczGunTuning();
            return;
        }
        if (!TeamConfig.COMMON.taczGunTacticsEnabled.get()) {
            tm_resetTaczGunTuning();
            return;
        }
        if (!tm_initTaczReflection()) {
            tm_resetTaczGunTuning();
            return;
        }
        long now = 0L;
        try {
            now = host.m_9236_().m_46467_();
        } catch (Throwable ignored) {}
        // The refresh interval defaults to 40 and is raised to at least 1, so it is never zero.
        int refresh = 40;
        try {
            refresh = TeamConfig.COMMON.taczGunTacticsRefreshIntervalTicks.get();
        } catch (Throwable ignored) {}
        if (refresh < 1) {
            refresh = 1;
        }

        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                tm_resetTaczGunTuning();
                return;
            }
            Object item = stack.m_41720_();
            if (item == null || !tm_taczIGunClass.isInstance(item)) {
                tm_resetTaczGunTuning();
                return;
            }
            Object gunIdObj = tm_taczGetGunId.invoke(item, stack);
            if (!(gunIdObj instanceof ResourceLocation gunId)) {
                tm_resetTaczGunTuning();
                return;
            }
            String gunIdStr = gunId.toString();
            // The same gun within the refresh interval keeps its earlier data and scales,
            // including a reset state. A new gun id refreshes at once.
            if (gunIdStr.equals(tm_taczGunIdStr) && tm_taczLastRefreshTick >= 0L && (now - tm_taczLastRefreshTick) < refresh) {
                return;
            }

            // The id and tick are recorded before the lookups, so a failed lookup for this gun is
            // not retried until the interval passes.
            tm_taczGunIdStr = gunIdStr;
            tm_taczLastRefreshTick = now;

            Object optObj = tm_taczGetCommonGunIndex.invoke(null, gunId);
            if (!(optObj instanceof Optional<?> opt) || opt.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }
            Object index = opt.get();
            if (index == null) {
                tm_resetTaczGunTuning();
                return;
            }

            if (tm_taczIndexGetType == null) {
                tm_taczIndexGetType = index.getClass().getMethod("getType");
            }
            if (tm_taczIndexGetGunData == null) {
                tm_taczIndexGetGunData = index.getClass().getMethod("getGunData");
            }

            Object typeObj = tm_taczIndexGetType.invoke(index);
            String type = typeObj instanceof String s ? s.toLowerCase(Locale.ROOT) : null;
            Object gunData = tm_taczIndexGetGunData.invoke(index);
            if (gunData == null || type == null || type.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }

            if (tm_taczGunDataGetRoundsPerMinute == null) {
                tm_taczGunDataGetRoundsPerMinute = gunData.getClass().getMethod("getRoundsPerMinute");
            }
            if (tm_taczGunDataGetBoltActionTime == null) {
                tm_taczGunDataGetBoltActionTime = gunData.getClass().getMethod("getBoltActionTime");
            }
            if (tm_taczGunDataGetBoltFeedTime == null) {
                tm_taczGunDataGetBoltFeedTime = gunData.getClass().getMethod("getBoltFeedTime");
            }

            int rpm = 0;
            try {
                Object rpmObj = tm_taczGunDataGetRoundsPerMinute.invoke(gunData);
                if (rpmObj instanceof Integer i) {
                    rpm = i.intValue();
                }
                if (rpmObj instanceof Number n) {
                    rpm = n.intValue();
                }
            } catch (Throwable ignored) {}

            float boltAction = 0.0f;
            float boltFeed = 0.0f;
            try {
                Object ba = tm_taczGunDataGetBoltActionTime.invoke(gunData);
                if (ba instanceof Number n) {
                    boltAction = n.floatValue();
                }
            } catch (Throwable ignored) {}
            try {
                Object bf = tm_taczGunDataGetBoltFeedTime.invoke(gunData);
                if (bf instanceof Number n) {
                    boltFeed = n.floatValue();
                }
            } catch (Throwable ignored) {}

            tm_taczType = type;
            tm_taczRpm = rpm;
            tm_taczBoltActionTime = boltAction;
            tm_taczBoltFeedTime = boltFeed;
            // A fire rate of zero or less counts as no gun data, and everything is reset.
            tm_taczHasData = rpm > 0;
            if (!tm_taczHasData) {
                tm_resetTaczGunTuning();
                return;
            }

            int rpmMin = TeamConfig.COMMON.taczGunTacticsRpmMin.get();
            int rpmMax = TeamConfig.COMMON.taczGunTacticsRpmMax.get();
            if (rpmMax <= rpmMin) {
                tm_resetTaczGunTuning();
                return;
            }
            // The fire rate is normalised into 0..1 between the config bounds. Example: rpmMin
            // 100, rpmMax 900 and rpm 600 give 0.625. With strafe scales from 0.8 to 1.2 that
            // yields 1.05.
            double norm = (rpm - (double) rpmMin) / (double) (rpmMax - rpmMin);
            if (norm < 0.0) norm = 0.0;
            if (norm > 1.0) norm = 1.0;

            double strafeMin = TeamConfig.COMMON.taczGunTacticsStrafeScaleMin.get();
            double strafeMax = TeamConfig.COMMON.taczGunTacticsStrafeScaleMax.get();
            double toggleSlow = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleSlow.get();
            double toggleFast = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleFast.get();
            double skirmishSlow = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleSlow.get();
            double skirmishFast = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleFast.get();

            double strafeScale = strafeMin + (strafeMax - strafeMin) * norm;
            double toggleScale = toggleSlow + (toggleFast - toggleSlow) * norm;
            double skirmishScale = skirmishSlow + (skirmishFast - skirmishSlow) * norm;

            // Bolt action and feed times are summed and divided by 1.2, then clamped to 0..1.
            // Example: a total of 0.6 gives 0.5, so strafe x0.875, toggle x1.25 and skirmish
            // x1.15.
            double boltSeconds = 0.0;
            if (boltAction > 0.0f) {
                boltSeconds += boltAction;
            }
            if (boltFeed > 0.0f) {
                boltSeconds += boltFeed;
            }
            double boltNorm = boltSeconds / 1.2;
            if (boltNorm < 0.0) boltNorm = 0.0;
            if (boltNorm > 1.0) boltNorm = 1.0;
            if (boltNorm > 0.0) {
                strafeScale *= (1.0 - 0.25 * boltNorm);
                toggleScale *= (1.0 + 0.50 * boltNorm);
                skirmishScale *= (1.0 + 0.30 * boltNorm);
            }

            // The final scales are clamped: strafe to 0..3, toggle and skirmish to 0..5.
            tm_taczStrafeScale = (float) tm_clamp(strafeScale, 0.0, 3.0);
            tm_taczToggleIntervalScale = (float) tm_clamp(toggleScale, 0.0, 5.0);
            tm_taczSkirmishDurationScale = (float) tm_clamp(skirmishScale, 0.0, 5.0);
        } catch (Throwable ignored) {
            tm_resetTaczGunTuning();
        }
    }

    /**
     * Logs tuning and desired range at most once per configured interval. A non-positive interval
     * turns it off.
     */
    private void tm_maybeLogTaczTuning(Mob host, double dist, double detectionRange, double desiredMin, double desiredMax) {
        try {
            if (!TeamConfig.COMMON.debug.get()) {
                return;
            }
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) {
                return;
            }
            long now = host.m_9236_().m_46467_();
            if (tm_taczLastDebugLogTick < 0L || (now - tm_taczLastDebugLogTick) >= interval) {
                tm_taczLastDebugLogTick = now;
                TeamManagementMod.LOGGER.info("[TaczGunTactics] {} gun={} type={} rpm={} bolt=({}, {}) strafeScale={} toggleScale={} skirmishScale={} detRange={} desired=[{},{}] dist={}",
                        host.m_7755_().getString(),
                        tm_taczGunIdStr,
                        tm_taczType,
                        tm_taczRpm,
                        tm_taczBoltActionTime,
                        tm_taczBoltFeedTime,
                        tm_taczStrafeScale,
                        tm_taczToggleIntervalScale,
                        tm_taczSkirmishDurationScale,
                        detectionRange,
                        desiredMin,
                        desiredMax,
                        dist);
            }
        } catch (Throwable ignored) {}
    }

    // Keeps the goal from halting navigation while the target is visible and within the detection range plus buffer
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"), remap = false, require = 0)
    private void tm_preventForcedStop(PathNavigation navigation) {
        // The stop goes ahead when the target is within the goal's attackRadiusSqr, plus 0.001, so
        // the goal still halts to shoot in its own range.
        try {
            Mob host = getHostMob();
            if (host != null) {
                LivingEntity target = host.m_5448_();
                if (target != null && target.m_6084_()) {
                    try {
                        double distSqr = host.m_20280_(target);
                        Field fRad = null;
                        for (Class<?> c = this.getClass(); c != null && fRad == null; c = c.getSuperclass()) {
                            try { fRad = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                        }
                        if (fRad != null) {
                            fRad.setAccessible(true);
                            double radiusSqr = 0.0;
                            Object v = fRad.get(this);
                            if (v instanceof Float f) {
                                radiusSqr = f.doubleValue();
                            } else if (v instanceof Double d) {
                                radiusSqr = d;
                            }
                            if (radiusSqr > 0.0 && distSqr <= radiusSqr + 1.0E-3) {
                                navigation.m_26573_();
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Otherwise the stop is skipped while the target is visible within detection
                    // range plus a buffer of at least 4 or 15%. Example: range 40 gives buffer 6
                    // and limit 46.
                    boolean hasLos = host.m_142582_(target);
                    double distSqr = host.m_20280_(target);
                    double detectionRange = DetectionUtil.getDetectionRange(host, target);
                    // This debug line is written on every redirected call that gets this far,
                    // without any throttle.
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("TaczGun range: {} -> {}", host.m_7755_().getString(), detectionRange);
                    }
                    if (detectionRange > 0.0) {
                        double buffer = Math.max(4.0, detectionRange * 0.15);
                        double max = detectionRange + buffer;
                        if (hasLos && distSqr <= max * max) {
                            return;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // All other cases, including a dead target and any exception, reach the original call.
        navigation.m_26573_();
    }
    
    /**
     * Calls m_26573_ on the host's m_21573_() navigation and swallows failures. Strafing and
     * skirmish moves use it to clear the current path.
     */
    private void tm_stopNavigation(Mob host) {
        try {
            PathNavigation nav = host.m_21573_();
            if (nav != null) {
                nav.m_26573_();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * True when m_20072_() is set, or when the fluid at the host's block or the block returned by
     * m_7495_() has the FluidTags.f_13131_ tag. Failures count as false.
     */
    private boolean tm_isInOrAboveWater(Mob host) {
        if (host == null) {
            return false;
        }
        try {
            if (host.m_20072_()) {
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) {
                return false;
            }
            BlockPos bp = host.m_20183_();
            if (lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_)) {
                return true;
            }
            if (lvl.m_6425_(bp.m_7495_()).m_205070_(FluidTags.f_13131_)) {
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tests only the single block containing the point against the same fluid tag. Failures count
     * as false.
     */
    private boolean tm_isWaterAt(Mob host, Vec3 pos) {
        if (host == null || pos == null) {
            return false;
        }
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) {
                return false;
            }
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keeps the point's Y and clamps X and Z inside the border minus the margin. Example: bounds
     * -10..10 with margin 0.75 move x=12 to 9.25. The same instance comes back when nothing
     * changed.
     */
    private Vec3 tm_clampToWorldBorder(Mob host, Vec3 candidate, double margin) {
        if (host == null || candidate == null) {
            return candidate;
        }
        if (margin <= 0.0D || Double.isNaN(margin) || Double.isInfinite(margin)) {
            margin = 0.75D;
        }
        try {
            Level lvl = host.m_9236_();
            if (!(lvl instanceof ServerLevel sl)) {
                return candidate;
            }
            WorldBorder border = sl.m_6857_();
            if (border == null) {
                return candidate;
            }
            double size = border.m_61959_();
            if (size <= 0.0D || Double.isNaN(size) || Double.isInfinite(size)) {
                return candidate;
            }
            if (size >= 5.9999967E7D) {
                return candidate;
            }

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;

            // In a border narrower than twice the margin the bounds would invert, so they collapse
            // to the centre line instead.
            if (minX > maxX) {
                double mid = (minX + maxX) * 0.5D;
                minX = mid;
                maxX = mid;
            }
            if (minZ > maxZ) {
                double mid = (minZ + maxZ) * 0.5D;
                minZ = mid;
                maxZ = mid;
            }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;
            if (x == candidate.f_82479_ && z == candidate.f_82481_) {
                return candidate;
            }
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * Consumes the one-shot pass first. A second guarded call in the same tick is then judged by
     * tm_suppressNavigation alone.
     */
    private boolean tm_shouldAllowNavigation() {
        if (tm_allowNavOnce) {
            tm_allowNavOnce = false;
            return true;
        }
        return !tm_suppressNavigation;
    }

    // Backpedal while strafing sideways, alternating direction and soft/hard feint phases
    private void tm_applyFeintStrafe(Mob host, LivingEntity target, boolean fromSkirmish) {
        // Each call advances the feint timer, bunny-hop state and strafe timer, writes the move
        // input, blends velocity and keeps the goal unstopped. Callers run it at most once per
        // tactics tick.
        if (host == null || target == null) {
            return;
        }
        try {
            // In or above the tagged fluid, strafing is skipped entirely, and the sprint boost and
            // path are cleared.
            if (tm_isInOrAboveWater(host)) {
                tm_applySprintifyBoost(host, false);
                tm_stopNavigation(host);
                return;
            }
        } catch (Throwable ignored) {}

        // The bunny hop is ticked first, because its active flag raises the speed cap and turns
        // off the strafe toggle timer below.
        boolean bhopActive = false;
        try {
            bhopActive = tm_tickBhop(host);
        } catch (Throwable ignored) {
            bhopActive = false;
        }

        tm_gunStrafeTicks++;
        boolean feintEnabled = false;
        try {
            feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get();
        } catch (Throwable ignored) {}
        // When a phase ends it swaps to the other one, with a length of min plus m_188503_(span +
        // 1). Entering the hard phase also flips the strafe side. A max below min is raised to
        // min.
        if (feintEnabled) {
            if (tm_feintTicks <= 0) {
                if (tm_feintPhase == 0) {
                    tm_feintPhase = 1;
                    int min = TeamConfig.COMMON.gunFeintHardTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintHardTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                    tm_gunStrafeRight = !tm_gunStrafeRight;
                } else {
                    tm_feintPhase = 0;
                    int min = TeamConfig.COMMON.gunFeintSoftTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintSoftTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                }
            } else {
                tm_feintTicks--;
            }
        }

        double detectionRange = 0.0;
        try {
            detectionRange = DetectionUtil.getDetectionRange(host, target);
        } catch (Throwable ignored) {}
        // Without a detection range, max(8, m_20270_(target)) is used, so the range is at least 8
        // unless that call throws.
        if (detectionRange <= 0.0) {
            try {
                detectionRange = Math.max(8.0, host.m_20270_(target));
            } catch (Throwable ignored) {}
        }
        if (detectionRange <= 0.0) {
            if (!fromSkirmish) {
                tm_gunStrafeTicks = 0;
                return;
            }
        }

        double dx = target.m_20185_() - host.m_20185_();
        double dz = target.m_20189_() - host.m_20189_();
        float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
        float baseFwd = TeamConfig.COMMON.gunStrafeForwardPush.get().floatValue();
        // The gun's strafe scale multiplies both pushes. The backoff scale only multiplies the
        // forward push, so too-close long guns back away harder without strafing wider.
        float taczScale = tm_taczHasData ? tm_taczStrafeScale : 1.0f;
        if (Float.isNaN(taczScale) || Float.isInfinite(taczScale) || taczScale < 0.0f) {
            taczScale = 1.0f;
        }
        baseSide *= taczScale;
        float backoff = tm_taczHasData ? tm_taczBackoffScale : 1.0f;
        if (Float.isNaN(backoff) || Float.isInfinite(backoff) || backoff <= 0.0f) {
            backoff = 1.0f;
        }
        baseFwd *= (taczScale * backoff);
        float sideRand = 0.9F + host.m_217043_().m_188501_() * 0.2F;
        float fwdRand = 0.9F + host.m_217043_().m_188501_() * 0.2F;
        
        // Sideways push is capped at 0.6 times the gun scale. Example: scale 1.05 caps it at 0.63.
        float sidewaysCap = 0.6f * taczScale;
        if (sidewaysCap < 0.0f) {
            sidewaysCap = 0.0f;
        }
        float sideways = Math.min(sidewaysCap, baseSide * sideRand);
        float backwardMag = baseFwd * (0.9F + host.m_217043_().m_188501_() * 0.8F) * fwdRand;

        if (feintEnabled) {
            double sideCap = TeamConfig.COMMON.gunFeintSideCap.get();
            // The soft phase scales push with a floor of 0.6 times the forward base. The hard
            // phase limits sideways to the side cap and forward to the hard cap, then applies a
            // floor of 1.4 times the base.
            if (tm_feintPhase == 0) {
                double sScale = TeamConfig.COMMON.gunFeintSoftSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintSoftForwardScale.get();
                sideways *= (float) sScale;
                backwardMag = Math.max(backwardMag * (float) fScale, baseFwd * 0.6F);
            } else {
                double sScale = TeamConfig.COMMON.gunFeintHardSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintHardForwardScale.get();
                double fCap = TeamConfig.COMMON.gunFeintHardForwardCap.get();
                sideways = (float) Math.min(sideCap, sideways * sScale);
                double scaled = Math.min(fCap, backwardMag * fScale);
                backwardMag = Math.max((float) scaled, baseFwd * 1.4F);
            }
        } else {
            // Without feints the floor is 0.8 times the forward base.
            backwardMag = Math.max(backwardMag, baseFwd * 0.8F);
        }
        // An extra random backward share is always added, and forward is the negative of the
        // total, so the host backs away from the target.
        backwardMag += baseFwd * (0.35F + host.m_217043_().m_188501_() * 0.45F);
        float forward = -backwardMag;

        if (!tm_isOnGround(host)) {
            boolean bhopEnabled = false;
            try {
                bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get();
            } catch (Throwable ignored) {
                bhopEnabled = false;
            }
            if (bhopEnabled) {
                double scale = 1.0;
                try {
                    scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get();
                } catch (Throwable ignored) {
                    scale = 1.0;
                }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) {
                    scale = 1.0;
                }
                // Airborne during bunny hops, the sideways push is scaled by the air-strafe config
                // and limited to 0..1.2.
                sideways = (float) Math.max(0.0, Math.min(1.2, sideways * scale));
            }
        }

        try {
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                float yawSpeed = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitchSpeed = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                float yawDeg = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                host.m_146922_(yawDeg);
                host.m_5618_(yawDeg);
                host.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}

        // Outside a skirmish the path is cleared so the velocity below fully controls the host. In
        // a skirmish the path toward the stored point is kept.
        if (!fromSkirmish) {
            tm_stopNavigation(host);
        }

        try {
            // m_24988_ gets a forward value of at most zero and the signed sideways value for the
            // current strafe side.
            host.m_21566_().m_24988_(Math.min(0.0F, forward), tm_gunStrafeRight ? sideways : -sideways);
        } catch (Throwable ignored) {}

        // The new velocity keeps 60% of the current horizontal velocity and adds 25% of the
        // desired vector. Example: from rest, forward -0.3 and sideways 0.2 give about 0.09 of
        // speed, under the 0.18 cap.
        try {
            double ang = Math.atan2(dz, dx);
            double fvx = Math.cos(ang) * forward;
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            Vec3 cur = host.m_20184_();
            Vec3 next = new Vec3(
                cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                cur.f_82480_,
                cur.f_82481_ * 0.6 + (fvz + svz) * 0.25
            );

            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            double maxH = 0.18;
            if (bhopActive) {
                try {
                    maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get();
                } catch (Throwable ignored) {
                    maxH = 0.24;
                }
            }
            // The speed cap is 0.18, or the config value during a bunny-hop window. A negative or
            // non-finite value goes back to 0.18. Scaling keeps direction and only shortens the
            // X/Z part.
            if (!(maxH >= 0.0D) || Double.isNaN(maxH) || Double.isInfinite(maxH)) {
                maxH = 0.18;
            }
            if (h > maxH && h > 1.0E-6) {
                double s = maxH / h;
                next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s);
            }

            host.m_20256_(next);
            double speed = next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_;
            // 0.0009 is 0.03 squared. After 5 slow ticks, a 0.35 push to the strafe side is added
            // to 40% of the blended velocity.
            if (speed < 0.0009) {
                tm_standstillTicks++;
            } else {
                tm_standstillTicks = 0;
            }
            // Kick sideways after a few ticks of standing still
            if (tm_standstillTicks >= 5) {
                double boost = 0.35;
                double bsvx = Math.cos(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? boost : -boost);
                double bsvz = Math.sin(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? boost : -boost);
                host.m_20334_(next.f_82479_ * 0.4 + bsvx, next.f_82480_, next.f_82481_ * 0.4 + bsvz);
            }
        } catch (Throwable ignored) {}

        // The goal's stopped field is cleared again after the movement writes, so the goal keeps
        // running.
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException nf) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // Timed side flips run only outside bunny-hop windows, since landings flip the side then.
        // Example: interval 20, scale 1.0, random 0.5 gives 20 ticks before the next flip.
        if (!bhopActive) {
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            float toggleScale = tm_taczHasData ? tm_taczToggleIntervalScale : 1.0f;
            if (Float.isNaN(toggleScale) || Float.isInfinite(toggleScale) || toggleScale <= 0.0f) {
                toggleScale = 1.0f;
            }
            baseToggle = Math.max(1, (int) Math.round((double) baseToggle * (double) toggleScale));
            if (tm_strafeToggleTicksLeft <= 0) {
                int jitter = (int) Math.round(baseToggle * (0.75 + host.m_217043_().m_188500_() * 0.5));
                tm_strafeToggleTicksLeft = Math.max(1, jitter);
                tm_gunStrafeRight = !tm_gunStrafeRight;
            } else {
                tm_strafeToggleTicksLeft--;
            }
        }
    }

    // Runs a randomly started bunny-hop window; returns whether it is active this tick
    private boolean tm_tickBhop(Mob host) {
        // Called once per strafe tick. It handles the crouch countdown, the end of a window and
        // its cooldown, random window starts, landing flips and ground jumps.
        if (host == null) {
            return false;
        }

        boolean enabled = false;
        try {
            enabled = TeamConfig.COMMON.gunBhopEnabled.get();
        } catch (Throwable ignored) {
            enabled = false;
        }
        if (!enabled) {
            tm_clearBhop(host);
            return false;
        }

        Level lvl;
        try {
            lvl = host.m_9236_();
        } catch (Throwable ignored) {
            lvl = null;
        }
        if (lvl == null) {
            return false;
        }

        long now = 0L;
        try {
            now = lvl.m_46467_();
        } catch (Throwable ignored) {
            now = 0L;
        }

        boolean onGround = tm_isOnGround(host);

        // The crouch is held while its countdown runs and released otherwise, so every call sets
        // the crouch state.
        if (tm_bhopCrouchTicksLeft > 0) {
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(host, true);
        } else {
            tm_setSneaking(host, false);
        }

        // A window that has passed its last tick starts the cooldown. Math.max keeps a later
        // cooldown if one is already set, and the window state is cleared.
        boolean active = tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick;
        if (!active) {
            if (tm_bhopUntilTick > 0L && now > tm_bhopUntilTick) {
                int cd = 0;
                try {
                    cd = TeamConfig.COMMON.gunBhopCooldownTicks.get();
                } catch (Throwable ignored) {
                    cd = 0;
                }
                tm_bhopCooldownUntilTick = Math.max(tm_bhopCooldownUntilTick, now + Math.max(0, cd));
                tm_bhopUntilTick = 0L;
                tm_bhopJumpCooldownLeft = 0;
                tm_bhopLastOnGround = true;
                tm_bhopCrouchTicksLeft = 0;
                tm_setSneaking(host, false);
            }
        }
        if (!active) {
            // A new window can start only after the cooldown, and then only when the random value
            // is below a positive start chance. Example: chance 0.05 starts a window about once in
            // twenty eligible ticks.
            if (now < tm_bhopCooldownUntilTick) {
                return false;
            }
            double chance = 0.0;
            try {
                chance = TeamConfig.COMMON.gunBhopStartChance.get();
            } catch (Throwable ignored) {
                chance = 0.0;
            }
            if (!(chance > 0.0) || Double.isNaN(chance) || Double.isInfinite(chance)) {
                return false;
            }
            try {
                if (host.m_217043_().m_188500_() >= chance) {
                    return false;
                }
            } catch (Throwable ignored) {
                return false;
            }

            int win = 0;
            try {
                win = TeamConfig.COMMON.gunBhopWindowTicks.get();
            } catch (Throwable ignored) {
                win = 0;
            }
            // Windows last at least 1 tick. tm_bhopLastOnGround is seeded with the current state
            // so starting on the ground does not count as a landing.
            win = Math.max(1, win);
            tm_bhopUntilTick = now + (long) win;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = onGround;
            active = true;
        }

        if (tm_bhopJumpCooldownLeft > 0) {
            tm_bhopJumpCooldownLeft--;
        }

        // A landing, meaning on the ground now but not on the previous tick, flips the strafe side
        // and extends the crouch to the configured length.
        if (onGround && !tm_bhopLastOnGround) {
            tm_gunStrafeRight = !tm_gunStrafeRight;
            int crouch = 0;
            try {
                crouch = TeamConfig.COMMON.gunBhopCrouchTicksOnLand.get();
            } catch (Throwable ignored) {
                crouch = 0;
            }
            if (crouch > 0) {
                tm_bhopCrouchTicksLeft = Math.max(tm_bhopCrouchTicksLeft, crouch);
            }
        }

        int jumpCd = 0;
        try {
            jumpCd = TeamConfig.COMMON.gunBhopJumpCooldownTicks.get();
        } catch (Throwable ignored) {
            jumpCd = 0;
        }
        jumpCd = Math.max(0, jumpCd);
        // A jump fires whenever the host is on the ground and the jump cooldown has run out, then
        // the cooldown restarts. With a cooldown of 0 the host jumps on every grounded tick.
        if (onGround && tm_bhopJumpCooldownLeft <= 0) {
            tm_triggerJump(host);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        // Stored for next tick's landing test. Outside a window this line is not reached, so
        // tm_bhopLastOnGround keeps the value set when the window ended.
        tm_bhopLastOnGround = onGround;
        return active;
    }

    /**
     * Also clears the cooldown, so after a reset a new window may start on the next eligible tick.
     */
    private void tm_clearBhop(Mob host) {
        tm_bhopUntilTick = 0L;
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (host != null) {
            tm_setSneaking(host, false);
        }
    }

    /**
     * setShiftKeyDown is looked up once on Entity. If it is missing, the pose is set through
     * m_20124_ to CROUCHING or STANDING instead.
     */
    private void tm_setSneaking(Mob host, boolean sneaking) {
        if (host == null) {
            return;
        }
        try {
            if (!TM_SET_SHIFT_KEY_DOWN_TRIED) {
                TM_SET_SHIFT_KEY_DOWN_TRIED = true;
                try {
                    TM_SET_SHIFT_KEY_DOWN = Entity.class.getMethod("setShiftKeyDown", boolean.class);
                } catch (Throwable ignored) {
                    TM_SET_SHIFT_KEY_DOWN = null;
                }
            }
            if (TM_SET_SHIFT_KEY_DOWN != null) {
                TM_SET_SHIFT_KEY_DOWN.invoke(host, sneaking);
            } else {
                try {
                    host.m_20124_(sneaking ? Pose.CROUCHING : Pose.STANDING);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads Entity's onGround field by reflection. A missing field, a non-Boolean value or any
     * failure counts as on the ground.
     */
    private boolean tm_isOnGround(Mob host) {
        if (host == null) {
            return true;
        }
        try {
            if (!TM_ON_GROUND_FIELD_TRIED) {
                TM_ON_GROUND_FIELD_TRIED = true;
                try {
                    TM_ON_GROUND_FIELD = Entity.class.getDeclaredField("onGround");
                    TM_ON_GROUND_FIELD.setAccessible(true);
                } catch (Throwable ignored) {
                    TM_ON_GROUND_FIELD = null;
                }
            }
            if (TM_ON_GROUND_FIELD == null) {
                return true;
            }
            Object v = TM_ON_GROUND_FIELD.get(host);
            if (!(v instanceof Boolean b)) {
                return true;
            }
            return b;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Tries the jump control's jump method first, then sets the vertical velocity to at least
     * gunBhopJumpY, default 0.42. Math.max keeps a larger upward speed that already exists.
     * Without the jump method only the velocity is set.
     */
    private void tm_triggerJump(Mob host) {
        if (host == null) {
            return;
        }
        try {
            Object jc = host.m_21569_();
            if (jc != null) {
                if (!TM_JUMP_CONTROL_JUMP_TRIED) {
                    TM_JUMP_CONTROL_JUMP_TRIED = true;
                    try {
                        TM_JUMP_CONTROL_JUMP = jc.getClass().getMethod("jump");
                    } catch (Throwable ignored) {
                        TM_JUMP_CONTROL_JUMP = null;
                    }
                }
                if (TM_JUMP_CONTROL_JUMP != null) {
                    TM_JUMP_CONTROL_JUMP.invoke(jc);
                    double jumpY = 0.42;
                    try {
                        jumpY = TeamConfig.COMMON.gunBhopJumpY.get();
                    } catch (Throwable ignored) {
                        jumpY = 0.42;
                    }
                    if (!(jumpY >= 0.0D) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) {
                        jumpY = 0.42;
                    }
                    try {
                        Vec3 v = host.m_20184_();
                        if (v == null) {
                            v = new Vec3(0.0D, 0.0D, 0.0D);
                        }
                        host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
                    } catch (Throwable ignored) {}
                    return;
                }
            }
        } catch (Throwable ignored) {}
        try {
            Vec3 v = host.m_20184_();
            if (v == null) {
                v = new Vec3(0.0D, 0.0D, 0.0D);
            }
            double jumpY = 0.42;
            try {
                jumpY = TeamConfig.COMMON.gunBhopJumpY.get();
            } catch (Throwable ignored) {
                jumpY = 0.42;
            }
            if (!(jumpY >= 0.0D) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) {
                jumpY = 0.42;
            }
            host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns Double.MAX_VALUE for null input or a failed lookup, so that point loses every
     * comparison. With malice disabled it returns 0, and the strafe side decides ties.
     */
    private double tm_getMalice(Mob host, Vec3 pos) {
        if (host == null || pos == null) {
            return Double.MAX_VALUE;
        }
        if (!TeamConfig.COMMON.enableMalice.get()) {
            return 0.0D;
        }
        try {
            return MaliceHeatmap.penaltyAt(host.m_9236_(), pos);
        } catch (Throwable ignored) {
            return Double.MAX_VALUE;
        }
    }

    // Probes rings of nearby points and returns the one with the lowest malice penalty
    private Vec3 tm_avoidMalice(Mob host, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || host == null) {
            return candidate;
        }
        if (!TeamConfig.COMMON.enableMalice.get()) {
            return candidate;
        }
        Level lvl = host.m_9236_();
        if (lvl == null) {
            return candidate;
        }
        // A candidate with penalty at or below 0.001 is kept as is.
        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        if (bestPenalty <= 1e-3) {
            return candidate;
        }

        Vec3 best = candidate;
        double baseAngle = 0.0;
        // Probes rings at 0.75, 1.5 and 2.25 from the candidate over six angle offsets, starting
        // directly away from the threat: up to 18 points. A point replaces the best only when it
        // is lower by more than 0.0001, and a near-zero penalty returns early.
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }
        double[] offsets = {0.0, Math.PI / 2.0, -Math.PI / 2.0, Math.PI, Math.PI / 4.0, -Math.PI / 4.0};
        for (int step = 1; step <= 3; step++) {
            double dist = 0.75D * step;
            for (double offset : offsets) {
                double ang = baseAngle + offset;
                Vec3 test = new Vec3(
                    candidate.f_82479_ + Math.cos(ang) * dist,
                    candidate.f_82480_,
                    candidate.f_82481_ + Math.sin(ang) * dist
                );
                double pen = MaliceHeatmap.penaltyAt(lvl, test);
                if (pen + 1e-4 < bestPenalty) {
                    bestPenalty = pen;
                    best = test;
                    if (bestPenalty <= 1e-4) {
                        return best;
                    }
                }
            }
        }
        return best;
    }

    // Pushes the candidate outward so it is never closer to the target than the host is now
    private Vec3 tm_keepDistance(Mob host, LivingEntity target, Vec3 candidate) {
        if (host == null || target == null || candidate == null) {
            return candidate;
        }
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            double curDist = Math.sqrt(dx * dx + dz * dz);
            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);
            // When the candidate is closer to the target than the host, it is pushed outward from
            // the target by the gap plus 0.25. Example: host 10 away, candidate 7 away gives push
            // 3.25, ending at 10.25. A candidate within 0.001 of the target is left unmoved.
            if (newDist + 0.01 < curDist) {
                double ax = adjusted.f_82479_ - target.m_20185_();
                double az = adjusted.f_82481_ - target.m_20189_();
                double al = Math.sqrt(ax * ax + az * az);
                if (al > 0.001) {
                    double push = (curDist - newDist) + 0.25;
                    adjusted = new Vec3(
                        adjusted.f_82479_ + (ax / al) * push,
                        adjusted.f_82480_,
                        adjusted.f_82481_ + (az / al) * push
                    );
                }
            }
        } catch (Throwable ignored) {}
        return adjusted;
    }

    /**
     * These three redirects wrap the goal tick's path, entity and position navigation calls. When
     * tactics disallow navigation they clear the path and report false to the goal instead of
     * starting a move.
     */
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26536_(Lnet/minecraft/world/level/pathfinder/Path;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPath(PathNavigation navigation, Path path, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26536_(path, speed);
    }

    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToEntity(PathNavigation navigation, Entity entity, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_5624_(entity, speed);
    }

    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26519_(DDDD)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPos(PathNavigation navigation, double x, double y, double z, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26519_(x, y, z, speed);
    }

    // Probes ammo-related methods on the held item by reflection; result is cached per game tick
    private boolean tm_isOutOfAmmo(Mob host) {
        // A second call in the same level tick returns the cached result.
        try {
            long now = host == null ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L && now == tm_lastAmmoCheckTick) {
                return tm_lastOutOfAmmo;
            }
        } catch (Throwable ignored) {}

        try {
            ItemStack stack = host.m_21205_();
            // An empty hand counts as out of ammo. This result is returned without being cached.
            if (stack == null || stack.m_41619_()) {
                return true;
            }
            Object item = stack.m_41720_();
            // Candidate methods are tried in list order with arguments chosen by parameter types:
            // (stack, host), host, stack or none. The first method to return a value of the
            // expected type decides. Failing or mismatched methods are skipped.
            List<Map.Entry<Method, Integer>> candidates = TM_AMMO_METHODS_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_buildAmmoMethods);

            for (Map.Entry<Method, Integer> e : candidates) {
                Method m = e.getKey();
                int kind = 0;
                try {
                    kind = e.getValue() == null ? 0 : e.getValue().intValue();
                } catch (Throwable ignored) {}
                try {
                    Object res;
                    if (m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(stack) && m.getParameterTypes()[1].isInstance(host)) {
                        res = m.invoke(item, stack, host);
                    } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(host)) {
                        res = m.invoke(item, host);
                    } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(stack)) {
                        res = m.invoke(item, stack);
                    } else if (m.getParameterCount() == 0) {
                        res = m.invoke(item);
                    } else {
                        continue;
                    }

                    // Boolean kinds are inverted, so false from a has-ammo or loaded method means
                    // out. The int kind counts 0 or less as out.
                    if ((kind == TM_AMMO_KIND_HAS_AMMO_BOOL || kind == TM_AMMO_KIND_IS_LOADED_BOOL) && res instanceof Boolean b) {
                        boolean out = !b.booleanValue();
                        try {
                            long now = host.m_9236_().m_46467_();
                            tm_lastAmmoCheckTick = now;
                            tm_lastOutOfAmmo = out;
                        } catch (Throwable ignored) {}
                        return out;
                    }
                    if (kind == TM_AMMO_KIND_GET_AMMO_INT && res instanceof Integer i) {
                        boolean out = i.intValue() <= 0;
                        try {
                            long now = host.m_9236_().m_46467_();
                            tm_lastAmmoCheckTick = now;
                            tm_lastOutOfAmmo = out;
                        } catch (Throwable ignored) {}
                        return out;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // When no candidate gives a usable answer, the host is treated as having ammo, and this is
        // cached for the tick.
        try {
            long now = host == null ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L) {
                tm_lastAmmoCheckTick = now;
                tm_lastOutOfAmmo = false;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Scans the item class's public methods by lower-cased name and return type. A method that
     * matches several patterns takes the first kind that matches. The list follows getMethods
     * order, which the JDK does not fix.
     */
    private static List<Map.Entry<Method, Integer>> tm_buildAmmoMethods(Class<?> itemClass) {
        ArrayList<Map.Entry<Method, Integer>> out = new ArrayList<>();
        try {
            for (Method m : itemClass.getMethods()) {
                try {
                    String n = m.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    Class<?> rt = m.getReturnType();
                    int kind = 0;
                    if ((ln.contains("hasammo") || ln.contains("has_bullets") || ln.equals("hasammo")) && rt == boolean.class) {
                        kind = TM_AMMO_KIND_HAS_AMMO_BOOL;
                    } else if ((ln.contains("isloaded") || ln.equals("isloaded")) && rt == boolean.class) {
                        kind = TM_AMMO_KIND_IS_LOADED_BOOL;
                    } else if ((ln.contains("getammo") || ln.contains("remainingammo") || ln.contains("getmag") || ln.contains("getclip"))
                            && (rt == int.class || rt == Integer.class)) {
                        kind = TM_AMMO_KIND_GET_AMMO_INT;
                    }
                    if (kind == 0) continue;
                    try { m.setAccessible(true); } catch (Throwable ignored) {}
                    out.add(new AbstractMap.SimpleEntry<>(m, kind));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Uses the cached reload method for the item class and invokes it with the same argument
     * matching as the ammo check. A method with any other signature is silently not called.
     */
    private void tm_tryReload(Mob host) {
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                return;
            }
            Object item = stack.m_41720_();
            Optional<Method> opt = TM_RELOAD_METHOD_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_findReloadMethod);
            if (opt.isEmpty()) {
                return;
            }
            Method mth = opt.get();
            try {
                if (mth.getParameterCount() == 2 && mth.getParameterTypes()[0].isInstance(stack) && mth.getParameterTypes()[1].isInstance(host)) {
                    mth.invoke(item, stack, host);
                } else if (mth.getParameterCount() == 1 && mth.getParameterTypes()[0].isInstance(host)) {
                    mth.invoke(item, host);
                } else if (mth.getParameterCount() == 1 && mth.getParameterTypes()[0].isInstance(stack)) {
                    mth.invoke(item, stack);
                } else if (mth.getParameterCount() == 0) {
                    mth.invoke(item);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Takes the first public method whose lower-cased name contains "reload", in getMethods order.
     * The result is cached per class even when empty.
     */
    private static Optional<Method> tm_findReloadMethod(Class<?> itemClass) {
        try {
            for (Method mth : itemClass.getMethods()) {
                try {
                    String n = mth.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    if (ln.contains("reload")) {
                        try { mth.setAccessible(true); } catch (Throwable ignored) {}
                        return Optional.of(mth);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return Optional.empty();
    }

    // Finds the goal's owning mob: the "mob" field first, otherwise any Mob-typed field
    private Mob getHostMob() {
        // A field named mob that does not hold a Mob ends the named search at once and moves on to
        // the general scan.
        try {
            Class<?> clz = this.getClass();
            while (clz != null) {
                try {
                    Field f = clz.getDeclaredField("mob");
                    f.setAccessible(true);
                    Object val = f.get(this);
                    if (val instanceof Mob mob) {
                        return mob;
                    }
                    break;
                } catch (NoSuchFieldException nf) {
                    clz = clz.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: returns the first field holding a Mob in declared-field order, from the
        // runtime class upward. The host is not cached, so every call repeats this reflective
        // walk.
        try {
            for (Class<?> c = this.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob mob) {
                            return mob;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
