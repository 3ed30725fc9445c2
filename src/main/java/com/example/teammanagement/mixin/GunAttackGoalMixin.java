/*
 * Hooks an external gun attack goal so that downed or reviving mobs freeze, suppression targets
 * are always engaged, and armed mobs run extra tactics each game tick: disengaging to cover or a
 * side-step point, strafing with feints and bunny hops, and keeping eye contact. The goal's host
 * mob and its private fields (mob, seeTime, attackRadiusSqr, attackDelay, stopped) are found by
 * reflection, as are ammo and reload methods on the held item. applyGunTactics runs from both the
 * HEAD and TAIL tick hooks but acts once per game tick. It sets tm_suppressNavigation and
 * tm_allowNavOnce, which the three navigation redirects then read to decide whether the goal's own
 * path calls go through. Skirmish destinations are kept in the host's persistent data tag, while
 * strafe, feint and hop counters live in fields of this goal instance.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.ai.SuppressionPeekCache;
import com.example.teammanagement.compat.SprintifyCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin target: com.scarasol.pillagers_gun.entity.goal.GunAttackGoal
 * Centralizes robust targeting and adds role-aware, high-level tactics on top of vanilla.
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.entity.goal.GunAttackGoal", remap = false)
public class GunAttackGoalMixin {
    /**
     * Static, so the load message is considered once for all goal instances; it is set on the
     * first call even when debug logging is off, so a later switch to debug logs nothing.
     */
    private static boolean mixinLogged = false;

    // Tactical state (HEAD/TAIL architecture)
    private int tm_gunStrafeTicks = 0;
    /**
     * Current strafe side; flipped by the feint hard phase, by the toggle timer and by each
     * bunny-hop landing, and also picks the side used to offset cover points.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Consecutive tactics ticks without line of sight; reaching gunNoLosThresholdTicks triggers
     * disengagement.
     */
    private int tm_gunNoLosTicks = 0;
    private long tm_gunPauseUntil = 0L;
    /**
     * Consecutive tactics ticks in which the target can see the host; compared with
     * gunEnemySeesMeThresholdTicks.
     */
    private int tm_enemySeesMeTicks = 0;

    /**
     * Ticks left in the current feint phase; when it reaches zero the phase switches and a new
     * random duration is drawn.
     */
    private int tm_feintTicks = 0;
    private int tm_feintPhase = 0; // 0 = soft, 1 = hard
    /**
     * Counts strafe ticks whose blended horizontal speed squared is below 0.0009; at 5 or more a
     * sideways nudge is applied.
     */
    private int tm_standstillTicks = 0; // anti-blockage counter
    /**
     * Ticks until the next strafe side flip while no bunny hop is active; refilled with a jittered
     * interval of at least 1.
     */
    private int tm_strafeToggleTicksLeft = 0; // directional persistence
    /**
     * Set true at each tactics run with a target, so the navigation redirects refuse the goal's
     * own path calls unless a tactic clears it or grants tm_allowNavOnce.
     */
    private boolean tm_suppressNavigation = false; // gate movement to desired intent
    /**
     * Consumed by the first tm_shouldAllowNavigation call that sees it, letting exactly that one
     * redirected call through.
     */
    private boolean tm_allowNavOnce = false; // allow a single nav call next check
    private long tm_lastTacticsTick = -1L; // game tick the tactics last ran (tick is hooked at HEAD and TAIL)
    private Field tm_widenedRadiusField = null; // attackRadiusSqr while widened for a suppression target
    /**
     * Only the value from the first widening is kept, so repeated widenings for the same target
     * still restore the value from before any of them.
     */
    private Object tm_savedRadius = null; // its value before the widening
    /**
     * Consecutive ticks of active strafing, passed to SprintifyCompat as the boost duration; reset
     * to zero whenever the boost is cleared.
     */
    private int tm_sprintTicks = 0;
    /**
     * Game tick up to which the current bunny-hop burst stays active; zero means no burst.
     */
    private long tm_bhopUntilTick = 0L;
    /**
     * Game tick before which no new burst may start.
     */
    private long tm_bhopCooldownUntilTick = 0L;
    /**
     * Ticks remaining before another hop may be triggered inside a burst.
     */
    private int tm_bhopJumpCooldownLeft = 0;
    /**
     * Ticks left to keep the host crouched after a landing.
     */
    private int tm_bhopCrouchTicksLeft = 0;
    /**
     * Ground state from the previous hop tick, used to detect the air-to-ground transition of a
     * landing.
     */
    private boolean tm_bhopLastOnGround = true;

    /**
     * Reflection handles shared by all instances; each matching TRIED flag makes the lookup run
     * once, and a failed lookup leaves the handle null so the alternative route is used from then
     * on.
     */
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;

    // Per-tick cache of the last ammo check result
    private long tm_lastAmmoCheckTick = -1L;
    /**
     * Result cached for tm_lastAmmoCheckTick, the game time of the last ammo decision; the
     * starting -1 means no tick is cached yet.
     */
    private boolean tm_lastOutOfAmmo = false;

    // Caches for best-effort ammo/reload checks (string/reflection based to avoid hard compile dependency)
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method,Integer>>> TM_AMMO_METHODS_CACHE = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by item class and store misses too (an empty list or an empty Optional),
     * so each class is scanned at most once; ConcurrentHashMap lets all goal instances share them.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE = new ConcurrentHashMap<>();

    // Ammo-check method kinds
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    /**
     * Kinds 1 and 2 mark boolean results where false means out of ammo; kind 3 marks a count where
     * zero or less means out of ammo.
     */
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;

    /**
     * Runs before each goal tick; it may cancel the whole tick, and otherwise applies the
     * suppression-target overrides before the tactics so both act on the same target.
     */
    @Inject(method = {"tick","m_8037_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onTickStart(CallbackInfo ci) {
        logOnce();
        // Hard lock: if DOWNED, freeze and cancel at HEAD
        try {
            // A downed host has its hop and sprint state cleared and a fixed series of resets
            // applied to its navigation, aiming, target and item use, each in its own try so one
            // failing call does not skip the rest; then the goal tick is cancelled.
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
        // Revival interaction lock
        try {
            // The same freeze applies when the host carries the tm_reviving_lock tag in its
            // m_19880_ set.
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
        // The suppression handling runs first so the widened radius, seeTime and attack delay are
        // already in place when the tactics and the goal body run.
        forceGunAttackForSuppressionTarget();
        applyGunTactics();
    }

    /**
     * Keeps tm_sprintTicks as a count of consecutive active calls and hands it to SprintifyCompat;
     * any inactive call, or a disabled integration, resets the count and clears the boost. When
     * the compat is absent only the count is reset and no boost call is made.
     */
    private void tm_applySprintifyBoost(Mob host, boolean active) {
        if (host == null) return;
        if (!TeamConfig.COMMON.enableSprintifyIntegration.get()) {
            this.tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
            return;
        }
        if (!SprintifyCompat.isPresent()) {
            this.tm_sprintTicks = 0;
            return;
        }
        if (active) {
            this.tm_sprintTicks = Math.min(this.tm_sprintTicks + 1, Integer.MAX_VALUE);
            SprintifyCompat.applyBoost(host, this.tm_sprintTicks, TeamConfig.COMMON.sprintifyApplyStepHeight.get());
        } else {
            this.tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * Best-effort ammo detection that does NOT require compile-time linking to the PillagersGun jar.
     * Strategy: scan the held item's class for common ammo methods, invoke via cached reflection,
     * and interpret results cautiously. Results are cached per-item-class and throttled per-host-tick.
     */
    private boolean tm_isOutOfAmmo(Mob host) {
        try {
            // Per-host-tick throttle: avoid repeated checks within the same tick
            long now = host == null ? -1L : host.m_9236_().m_46467_();
            // Game time doubles as the cache key: a second check in the same tick returns the
            // cached answer. A null host yields -1 and skips the cache.
            if (now >= 0L && now == tm_lastAmmoCheckTick) {
                return tm_lastOutOfAmmo;
            }
        } catch (Throwable ignored) {}
        try {
            ItemStack stack = host.m_21205_();
            // An empty main hand counts as out of ammo; this answer is returned without updating
            // the per-tick cache.
            if (stack == null || stack.m_41619_()) return true;
            Object item = stack.m_41720_();
            // The method scan runs once per item class; later calls reuse the cached list, even
            // when it is empty.
            List<Map.Entry<Method,Integer>> candidates = TM_AMMO_METHODS_CACHE.computeIfAbsent(item.getClass(), GunAttackGoalMixin::tm_buildAmmoMethods);

            // Candidates are tried in list order and the first one that can be invoked and returns
            // the type its kind expects decides the result; a call that throws or returns
            // something else falls through to the next candidate.
            for (Map.Entry<Method,Integer> e : candidates) {
                Method m = e.getKey();
                int kind = 0;
                try { kind = (e.getValue() == null) ? 0 : e.getValue(); } catch (Throwable ignored) {}
                try {
                    Object res = null;
                    // Flexible parameter handling
                    if (m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(stack) && m.getParameterTypes()[1].isInstance(host)) {
                        // Argument shapes are matched in this order: (stack, host), (host),
                        // (stack), none; any other signature is skipped.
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

                    // Interpret result by kind
                    if (kind == TM_AMMO_KIND_HAS_AMMO_BOOL && res instanceof Boolean b) {
                        // A true result means ammo is available, so out-of-ammo is its negation.
                        boolean out = !b;
                        // update per-tick cache
                        try { long now = host.m_9236_().m_46467_(); tm_lastAmmoCheckTick = now; tm_lastOutOfAmmo = out; } catch (Throwable ignored) {}
                        return out;
                    }
                    if (kind == TM_AMMO_KIND_IS_LOADED_BOOL && res instanceof Boolean b) {
                        // A loaded gun is treated as not out of ammo, so false from an
                        // isLoaded-style method means out.
                        boolean out = !b;
                        try { long now = host.m_9236_().m_46467_(); tm_lastAmmoCheckTick = now; tm_lastOutOfAmmo = out; } catch (Throwable ignored) {}
                        return out;
                    }
                    if (kind == TM_AMMO_KIND_GET_AMMO_INT && res instanceof Integer i) {
                        // A count of zero or less means out of ammo: 0 rounds gives true, 3 rounds
                        // gives false.
                        boolean out = i <= 0;
                        try { long now = host.m_9236_().m_46467_(); tm_lastAmmoCheckTick = now; tm_lastOutOfAmmo = out; } catch (Throwable ignored) {}
                        return out;
                    }
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) {}
        // If cannot determine, assume not out of ammo (best-effort behavior)
        try {
            // When no candidate decides, false is cached for this tick so the scan is not repeated
            // until the next tick.
            long now = host == null ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L) { tm_lastAmmoCheckTick = now; tm_lastOutOfAmmo = false; }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Collects the item class's public methods, inherited ones included, whose lower-cased names
     * and return types fit one of three ammo patterns. getMethods returns methods in no specified
     * order, so when several match, which one tm_isOutOfAmmo tries first is not fixed.
     */
    private static List<Map.Entry<Method,Integer>> tm_buildAmmoMethods(Class<?> itemClass) {
        ArrayList<Map.Entry<Method,Integer>> out = new ArrayList<>();
        try {
            Method[] methods = itemClass.getMethods();
            for (Method m : methods) {
                try {
                    String n = m.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    Class<?> rt = m.getReturnType();
                    int kind = 0;
                    // Patterns are checked in this order and a method gets the first kind it
                    // matches; the return type must also fit, e.g. getAmmoCount returning int
                    // becomes kind 3 while one returning long is ignored.
                    if ((ln.contains("hasammo") || ln.contains("has_bullets") || ln.equals("hasammo")) && rt == boolean.class) kind = TM_AMMO_KIND_HAS_AMMO_BOOL;
                    else if ((ln.contains("isloaded") || ln.equals("isloaded")) && rt == boolean.class) kind = TM_AMMO_KIND_IS_LOADED_BOOL;
                    else if ((ln.contains("getammo") || ln.contains("remainingammo") || ln.contains("getmag") || ln.contains("getclip")) && (rt == int.class || rt == Integer.class)) kind = TM_AMMO_KIND_GET_AMMO_INT;
                    if (kind != 0) {
                        // A failed setAccessible is ignored and the method is still kept, since
                        // getMethods only returns public members.
                        try { m.setAccessible(true); } catch (Throwable ignored) {}
                        out.add(new AbstractMap.SimpleEntry<>(m, kind));
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Best-effort reload: find any public method whose name contains 'reload' and attempt to invoke it
     * against the held item with common parameter patterns (host or stack).
     */
    private void tm_tryReload(Mob host) {
        try {
            // Uses the same argument shapes as the ammo check; when none fits the method's
            // signature nothing is invoked, and any return value is discarded.
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) return;
            Object item = stack.m_41720_();
            // The lookup is cached per item class, including a miss, so classes without a reload
            // method return here on later calls without scanning.
            Optional<Method> opt = TM_RELOAD_METHOD_CACHE.computeIfAbsent(item.getClass(), GunAttackGoalMixin::tm_findReloadMethod);
            if (opt.isEmpty()) return;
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
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first public method whose lower-cased name contains reload; with several such
     * methods the choice depends on getMethods order, which is not specified.
     */
    private static Optional<Method> tm_findReloadMethod(Class<?> itemClass) {
        try {
            Method[] methods = itemClass.getMethods();
            for (Method mth : methods) {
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

    /**
     * Runs the tactics again after the goal body; the per-tick guard in applyGunTactics makes this
     * do nothing when the HEAD run already recorded this game tick.
     */
    @Inject(method = {"tick","m_8037_"}, at = @At("TAIL"), require = 0, remap = false)
    private void onTickEnd(CallbackInfo ci) {
        applyGunTactics();
    }

    /**
     * Returning false keeps a downed or reviving host from starting the goal; otherwise no return
     * value is set, so the goal's own check decides, after the suppression overrides have been
     * applied.
     */
    @Inject(method = {"canUse","m_8036_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try { Mob host = getHostMob(); if (host != null && DownedManager.isDowned(host)) { cir.setReturnValue(false); return; } } catch (Throwable ignored) {}
        try { Mob host = getHostMob(); if (host != null && host.m_19880_().contains("tm_reviving_lock")) { cir.setReturnValue(false); return; } } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Same gate for continuing, so a host that becomes downed or locked ends the goal, and the
     * goal selector's stop call then reaches onStop.
     */
    @Inject(method = {"canContinueToUse","m_8045_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try { Mob host = getHostMob(); if (host != null && DownedManager.isDowned(host)) { cir.setReturnValue(false); return; } } catch (Throwable ignored) {}
        try { Mob host = getHostMob(); if (host != null && host.m_19880_().contains("tm_reviving_lock")) { cir.setReturnValue(false); return; } } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Only applies the suppression overrides at one more point in the goal's life cycle; the
     * return value is left to the goal.
     */
    @Inject(method = {"requiresUpdateEveryTick","m_183429_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Clears hop and sprint boost state when the goal ends; with a null host the hop fields are
     * still reset but the sprint call does nothing.
     */
    @Inject(method = {"stop","m_8041_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        var host = getHostMob();
        tm_clearBhop(host);
        tm_applySprintifyBoost(host, false);
    }

    // Track constructor to confirm instance creation
    @Inject(method = "<init>(Lnet/minecraft/world/entity/Mob;DF)V", at = @At("RETURN"), require = 0, remap = false)
    private void onCtor(Mob mob, double speed, float radius, CallbackInfo ci) {
        // Constructor hook for the (Mob, double, float) signature; it only triggers the one-time
        // load message.
        logOnce();
    }

    /**
     * A target counts as a suppression target when SuppressionDummyUtil recognises it, or when the
     * mob has a positive team id t and the target's id is -(t + 1); for example a mob on team 3
     * treats an entity with id -4 this way.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        if (entity == null || mob == null) return false;
        // Explicitly mark SuppressionDummy as a safe (fake) hostile target
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) return true;
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) return true; // dummy convention for negative ids
        return false;
    }

    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[GunAttackMixin] ★★★ MIXIN LOADED AND ACTIVE! ★★★");
            }
        }
    }

    /**
     * Makes the goal fire at suppression targets whatever its usual sight and range checks say, by
     * forcing the host into its aiming and item-use state and rewriting the goal's seeTime,
     * attackRadiusSqr and attackDelay fields through reflection. For any other target it only
     * undoes an earlier radius widening.
     */
    private void forceGunAttackForSuppressionTarget() {
        Mob m = getHostMob();
        if (m == null) return;
        LivingEntity target = m.m_5448_();
        // Give back the attack radius widened for a suppression target once the target is another
        if (tm_widenedRadiusField != null && (target == null || !isSuppressionTarget(target, m))) {
            // The restore happens before the null-target return so the radius does not stay
            // widened after the target is lost.
            try { tm_widenedRadiusField.set(this, tm_savedRadius); } catch (Throwable ignored) {}
            tm_widenedRadiusField = null;
        }
        if (target == null) return;

        // Forced attack handling applies only to suppression targets
        if (!isSuppressionTarget(target, m)) {
            return;
        }

        try {
            // Prepare "charging / aiming" state like vanilla RangedCrossbowAttackGoal
            m.m_21561_(true); // start/hold aiming
            try { if (!m.m_6117_()) m.m_6672_(InteractionHand.MAIN_HAND); } catch (Throwable ignored) {}
            try {
                // setChargingCrossbow is looked up by name on the host's runtime class each call;
                // hosts without it skip the step.
                Method setCharging = m.getClass().getMethod("setChargingCrossbow", boolean.class);
                setCharging.setAccessible(true);
                setCharging.invoke(m, true);
            } catch (Throwable ignored) {}

            // Bump internal seeTime via reflection, so goal believes target is visible
            Field fSee = null;
            Integer oldSeeTime = null;
            Class<?> c = this.getClass();
            // Walks up the goal's class chain and takes the first class declaring seeTime or
            // seeTimeTicks.
            while (c != null && fSee == null) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                c = c.getSuperclass();
            }
            if (fSee != null) {
                fSee.setAccessible(true);
                try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                // Writing 20 on every call keeps the goal's sight counter high whatever it
                // computed; the previous value is read only for the debug log.
                fSee.set(this, 20);
            }

            // Effective range from attackRadiusSqr (vanilla pattern), with a default when the field is missing.
            double radiusSqr = 64.0; // ~8 blocks default
            // Reads attackRadiusSqr as a Float or Double; any other type leaves the 64.0 default.
            try {
                Field fRad = null; Class<?> cc = this.getClass();
                while (cc != null && fRad == null) {
                    try { fRad = cc.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                    cc = cc.getSuperclass();
                }
                if (fRad != null) {
                    fRad.setAccessible(true);
                    Object v = fRad.get(this);
                    if (v instanceof Float) radiusSqr = ((Float) v).doubleValue();
                    else if (v instanceof Double) radiusSqr = (Double) v;
                }
            } catch (Throwable ignored) {}

            // Squared distance, so it is compared directly with the squared radius.
            double d2 = m.m_20280_(target);
            boolean far = d2 > radiusSqr;

            // Widen attackRadiusSqr so a far suppression target counts as within range
            if (far) {
                try {
                    Field fRad = null; Class<?> cc = this.getClass();
                    while (cc != null && fRad == null) {
                        try { fRad = cc.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                        cc = cc.getSuperclass();
                    }
                    if (fRad != null) {
                        // The new radius is one past the squared distance, e.g. radius 64 and a
                        // target 12 blocks away (144) give 145, so the target counts as in range;
                        // far is then cleared, so the priming branch below runs only when the
                        // field is missing or could not be written.
                        double cap = Math.max(radiusSqr, d2 + 1.0);
                        if (radiusSqr < cap) {
                            fRad.setAccessible(true);
                            // The value is saved only on the first widening, so later widenings
                            // still restore the value from before the first one.
                            if (tm_widenedRadiusField == null) { tm_savedRadius = fRad.get(this); tm_widenedRadiusField = fRad; }
                            // The boxed value must match the field type, because Field.set does
                            // not narrow a Double into a float field.
                            if (fRad.getType() == float.class || fRad.getType() == Float.class) {
                                fRad.set(this, (float)cap);
                            } else {
                                fRad.set(this, cap);
                            }
                            radiusSqr = cap; far = false;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Movement policy: in Suppression order, avoid random pre-fire navigation
            try {
                // In SUPPRESSION order the host is held in place except up to the game tick stored
                // in SuppressionPeekCache; a failed cache read leaves 0 and a null level also
                // blocks movement.
                int teamId = TeamManager.getTeamId(m.m_20148_());
                TeamOrders.Order order = TeamOrders.getOrder(teamId);
                if (order == TeamOrders.Order.SUPPRESSION) {
                    // Allow path ONLY during a peek window
                    long peekUntil = 0L;
                    try { peekUntil = SuppressionPeekCache.get(m); } catch (Throwable ignored) {}
                    boolean allowNav = (m.m_9236_() != null) && (m.m_9236_().m_46467_() <= peekUntil);
                    if (!allowNav) {
                        m.m_21573_().m_26573_();
                    }
                }
            } catch (Throwable ignored) {}

            // Looks for attackDelay, then attackTime, in each class of the chain.
            Field fDelay = null;
            Class<?> d = this.getClass();
            while (d != null && fDelay == null) {
                try { fDelay = d.getDeclaredField("attackDelay"); } catch (Throwable ignored) {}
                if (fDelay == null) try { fDelay = d.getDeclaredField("attackTime"); } catch (Throwable ignored) {}
                d = d.getSuperclass();
            }
            if (fDelay != null) {
                fDelay.setAccessible(true);
                // A value that is not an Integer is treated as 0.
                int old = 0; try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}

                // Far here means the target is out of range and widening did not happen: a zero
                // delay becomes 1 instead of firing at once. In range, any delay above 1 is cut
                // down, e.g. 30 becomes 1, while 0 and 1 are left alone.
                if (far) {
                    // At long range, prime the delay instead of instant fire.
                    if (old == 0) {
                        fDelay.set(this, 1); // minimal prime
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.debug("[GunAttackMixin] {} - Priming attackDelay: 0 -> 1 at distance {} (radius^2={})",
                                m.m_7755_().getString(), String.format("%.1f", Math.sqrt(d2)), String.format("%.1f", radiusSqr));
                        }
                    }
                } else {
                    // Within effective range, ensure it can fire promptly
                    if (old > 1) {
                        fDelay.set(this, 1); // still allow one-tick flick to produce imminent shot
                    }
                }
            }

            // Logged only when debug is on and the host's f_19797_ counter is a multiple of 40, to
            // limit log volume.
            if (TeamConfig.COMMON.debug.get() && m.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] GUN: {} targeting {} - seeTime: {} -> {}",
                    m.m_7755_().getString(), target.m_7755_().getString(), oldSeeTime != null ? oldSeeTime : "?", 20);
            }
        } catch (Throwable ignored) {}
    }

    // --- Tactical injection ---
    private void applyGunTactics() {
        // Runs the tactical layer: gates on tactics being enabled and on role, then follows an
        // active skirmish point, else checks the disengage conditions and moves to cover or a
        // side-step point, else strafes, and finally keeps eye contact. Early returns after a
        // successful move keep tm_suppressNavigation set, so the goal's own path calls this tick
        // are refused except one allowed by tm_allowNavOnce.
        Mob host = getHostMob();
        if (host == null) return;
        // Run once per game tick, so the tick counters keep their configured pace
        try { long t = host.m_9236_().m_46467_(); if (t == tm_lastTacticsTick) return; tm_lastTacticsTick = t; } catch (Throwable ignored) {}
        // Bail when combat tactics are disabled for this host, resetting movement state
        try { if (OffscreenAiUtil.shouldDisableCombatTactics(host)) { tm_clearBhop(host); tm_applySprintifyBoost(host, false); tm_suppressNavigation = false; tm_allowNavOnce = false; return; } } catch (Throwable ignored) {}
        // role gating
        try {
            // With deserterDisableTeamGoals on, a host whose role is DESERTER gets no tactics this
            // tick.
            boolean disable = TeamConfig.COMMON.deserterDisableTeamGoals.get();
            if (disable) {
                TeamRole role = TeamManager.getRole(host.m_20148_());
                if (role == TeamRole.DESERTER) return;
            }
        } catch (Throwable ignored) {}
        LivingEntity target = host.m_5448_();
        if (target == null) return;
        // default gate: only allow nav when a tactic explicitly enables it this tick
        tm_applySprintifyBoost(host, true);
        // Every run with a target starts by refusing navigation; later branches grant a single
        // call through tm_allowNavOnce, or lift the block by clearing tm_suppressNavigation when
        // their own move fails.
        tm_allowNavOnce = false;
        tm_suppressNavigation = true;

        // Ensure stopped=false for disengagement continuity
        try {
            // Clears the goal's stopped flag on the first class that declares it; when no class
            // does, the walk ends with c null.
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
            }
        } catch (Throwable ignored) {}

        Vec3 targetPos = target.m_20182_();
        // Records the target in the heatmap that tm_getMalice and tm_avoidMalice later query.
        try {
            // Malice heatmap: mark enemy position
            MaliceHeatmap.markEnemy(host.m_9236_(), target);
        } catch (Throwable ignored) {}
        long now = 0L;
        try { now = host.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        // Skirmish destination and expiry are stored under the TM_GunSkirmish keys on the entity's
        // persistent data rather than in this goal instance.
        CompoundTag tag = host.getPersistentData();

        // If host is not currently using an item and we have a valid target,
        // attempt to start using the main-hand item (reliable fallback to kick off gun logic).
        // Don't start using if this gun is explicitly in Ambush order (we prefer to remain stealthy).
        boolean ambushHold = false;
        // AMBUSH order suppresses starting item use, following a skirmish point, disengaging and
        // strafing; only eye contact still runs.
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            ambushHold = (order == TeamOrders.Order.AMBUSH);
        } catch (Throwable ignored) {}
        try {
            if (!ambushHold && !host.m_6117_()) {
                host.m_6672_(InteractionHand.MAIN_HAND);
            }
        } catch (Throwable ignored) {}

        // Active skirmish pause/movement
        long skirmishUntil = 0L;
        // A read failure leaves 0, so the skirmish branch is skipped once game time is past zero.
        try { skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil"); } catch (Throwable ignored) {}
        // While the stored expiry has not passed, the host keeps heading for the stored point
        // instead of re-evaluating; a new point is only written by the disengage code below.
        if (!ambushHold && now <= skirmishUntil) {
            double tx = tag.m_128459_("TM_GunSkirmishX");
            double ty = tag.m_128459_("TM_GunSkirmishY");
            double tz = tag.m_128459_("TM_GunSkirmishZ");
            tm_stopNavigation(host);
            boolean moved = false;
            Vec3 sk = new Vec3(tx, ty, tz);
            try {
                // A climb is requested when the point is more than 1.75 blocks above or below the
                // host or when the host's f_19862_ flag is set, with the standstill count passed
                // along.
                if (Math.abs(sk.f_82480_ - host.m_20186_()) > 1.75 || host.f_19862_) {
                    StrategicClimbManager.maybeRequestClimbForMove(host, sk, tm_standstillTicks);
                }
            } catch (Throwable ignored) {}
            // Grants one goal navigation call this tick.
            tm_allowNavOnce = true;
            try {
                // No move is attempted when the host is in or above water or the point itself is
                // water; moved then stays false.
                if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, sk)) {
                    moved = NavLimiter.maybeMoveTo(host, tx, ty, tz, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) { moved = false; }
            // A failed or skipped move lifts the navigation block so the goal can path on its own
            // this tick.
            if (!moved) {
                tm_suppressNavigation = false;
            }
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                try {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                    host.m_21563_().m_24960_(target, yaw, pitch);
                } catch (Throwable ignored) {}
            }
            // After a successful move the tick ends with skirmish strafing; otherwise evaluation
            // falls through to the disengage checks.
            if (moved) {
                // keep strafing while moving toward the skirmish point
                tm_applyFeintStrafe(host, target, true);
                return;
            }
        }

        // Evaluate engagement
        boolean hasLos = false;
        // tm_gunNoLosTicks counts consecutive tactics ticks without sight and resets on the first
        // tick with sight.
        try { hasLos = host.m_21574_().m_148306_(target); } catch (Throwable ignored) {}
        if (!hasLos) tm_gunNoLosTicks++; else tm_gunNoLosTicks = 0;
        // Determine detection-based engagement quality and enemy tactical state
        double detectionRange = 0;
        try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
        // Distance for the range test is horizontal only, so height difference does not count;
        // inRange also needs a positive detection range.
        double dxAll = target.m_20185_() - host.m_20185_();
        double dzAll = target.m_20189_() - host.m_20189_();
        double distAll = Math.sqrt(dxAll*dxAll + dzAll*dzAll);
        boolean inRange = detectionRange > 0 && distAll <= detectionRange;
        boolean hasFov = false;
        try { hasFov = DetectionUtil.isTargetInFov(host, target); } catch (Throwable ignored) {}
        boolean enemySeesMe = false;
        try {
            // For a mob target both its field of view and its line of sight must reach the host;
            // other living targets, such as players, need only line of sight.
            if (target instanceof Mob) {
                boolean enemyFov = DetectionUtil.isTargetInFov((Mob) target, host);
                boolean enemyLos = ((Mob) target).m_142582_(host);
                enemySeesMe = enemyFov && enemyLos;
            } else {
                enemySeesMe = target.m_142582_(host);
            }
        } catch (Throwable ignored) {}
        if (enemySeesMe) tm_enemySeesMeTicks++; else tm_enemySeesMeTicks = 0;
        // Determine whether host is out of ammo — best-effort reflection.
        boolean outOfAmmo = false;
        try {
            outOfAmmo = tm_isOutOfAmmo(host);
        } catch (Throwable ignored) {}

        // Immediate disengage conditions (override): OutOfAmmo OR (no FOV AND target NOT within detection range)
        boolean lostFovOutOfRange = (!hasFov && !inRange);

        // Disengage triggers: out of ammo, target outside both view and detection range, no sight
        // for gunNoLosThresholdTicks, or being watched for gunEnemySeesMeThresholdTicks; none
        // apply under AMBUSH.
        if (!ambushHold && (outOfAmmo || lostFovOutOfRange || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get() || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get())) {
            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            int tmTeam = 0;
            try { tmTeam = TeamManager.getTeamId(host.m_20148_()); } catch (Throwable ignored) { tmTeam = 0; }
            Vec3 cover = null;
            // Hosts with a positive team id use the team-aware cover search; others use the plain
            // search.
            if (tmTeam > 0) cover = CoverFinder.findCoverForTeam(host, tmTeam, host.m_20182_(), targetPos, radius, minH, samples);
            else cover = CoverFinder.findCover(host, host.m_20182_(), targetPos, radius, minH, samples);
            if (cover != null) {
                // Angle toward the enemy, used for a perpendicular side-step
                double dx = target.m_20185_() - host.m_20185_();
                double dz = target.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_gunStrafeRight ? (Math.PI / 2.0) : -(Math.PI / 2.0));
                // Blend final cover slightly toward perpendicular to create side-step patterns that de-cluster
                double amp = 0.6 + host.m_217043_().m_188500_() * 0.6; // [0.6, 1.2]
                // The cover point is shifted 0.6 to 1.2 blocks perpendicular to the enemy
                // direction on the current strafe side, so hosts sharing a cover point spread out.
                Vec3 coverAdj = new Vec3(cover.f_82479_ + Math.cos(perp) * amp, cover.f_82480_, cover.f_82481_ + Math.sin(perp) * amp);
                // Distance is enforced before and after the malice adjustment because
                // tm_avoidMalice may move the point closer to the target again.
                coverAdj = tm_keepDistance(host, target, coverAdj);
                coverAdj = tm_avoidMalice(host, coverAdj, targetPos);
                coverAdj = tm_keepDistance(host, target, coverAdj);
                try {
                    // The point stays active for gunSkirmishCoverDurationTicks, during which the
                    // skirmish branch above replaces this evaluation.
                    tag.m_128356_("TM_GunSkirmishUntil", now + TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get());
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
                } catch (Throwable ignored) { moved = false; }
                // If out of ammo or out-of-FOV + not in-range, ensure host stands to attention while reloading
                if (outOfAmmo || lostFovOutOfRange) {
                    // Item use is started and a reload attempted only for the ammo and out-of-view
                    // causes, not for the sight-time thresholds.
                    try { if (!host.m_6117_()) host.m_6672_(InteractionHand.MAIN_HAND); } catch (Throwable ignored) {}
                    tm_tryReload(host);
                }
                // keep eye contact
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        host.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                // A successful move ends the tick; otherwise the navigation block is lifted and
                // the strafe below may still run.
                if (moved) {
                    return;
                } else {
                    tm_suppressNavigation = false;
                }
            } else {
                // Without cover the host steps sideways instead: two points 4 to 6.5 blocks to
                // either side, measured perpendicular to the enemy direction and at the host's
                // height.
                double dx = target.m_20185_() - host.m_20185_();
                double dz = target.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double dist = 4.0 + host.m_217043_().m_188500_() * 2.5;
                double leftAng = ang + Math.PI/2.0;
                double rightAng = ang - Math.PI/2.0;
                Vec3 left = new Vec3(host.m_20185_() + Math.cos(leftAng) * dist, host.m_20186_(), host.m_20189_() + Math.sin(leftAng) * dist);
                Vec3 right = new Vec3(host.m_20185_() + Math.cos(rightAng) * dist, host.m_20186_(), host.m_20189_() + Math.sin(rightAng) * dist);
                // Each side point is shifted off malice and then pushed back to at least the
                // current distance from the target.
                left = tm_keepDistance(host, target, tm_avoidMalice(host, left, targetPos));
                right = tm_keepDistance(host, target, tm_avoidMalice(host, right, targetPos));
                double leftPenalty = tm_getMalice(host, left);
                double rightPenalty = tm_getMalice(host, right);
                Vec3 chosen;
                // One side wins only if its penalty is lower by more than 0.001; near ties keep
                // the current strafe side, e.g. penalties 0.5 and 0.5005 are decided by
                // tm_gunStrafeRight.
                if (leftPenalty + 1e-3 < rightPenalty) chosen = left;
                else if (rightPenalty + 1e-3 < leftPenalty) chosen = right;
                else chosen = (tm_gunStrafeRight ? right : left);
                try {
                    // Side steps use their own duration setting, separate from the cover duration.
                    tag.m_128356_("TM_GunSkirmishUntil", now + TeamConfig.COMMON.gunSkirmishSideDurationTicks.get());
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
                } catch (Throwable ignored) { moved = false; }
                if (outOfAmmo || lostFovOutOfRange) {
                    try { if (!host.m_6117_()) host.m_6672_(InteractionHand.MAIN_HAND); } catch (Throwable ignored) {}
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
                } else {
                    tm_suppressNavigation = false;
                }
            }
        }

        // Lateral strafe / movement policies
        // Enter strafe intent ONLY if we have line-of-sight, or (without FOV but within detection range).
        if (!ambushHold && (hasLos || (!hasFov && inRange))) {
            // The strafe also runs after a failed disengage move, so a blocked host still moves
            // laterally when it has sight or the target is unseen but in range.
            tm_applyFeintStrafe(host, target, false);
        }

        // Maintain eye contact with the target
        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                // Prefer the speed-limited look; fall back to the plain lookAt if it fails
                boolean didLook = false;
                try {
                    host.m_21563_().m_24960_(target, yaw, pitch);
                    didLook = true;
                } catch (Throwable ignored) {}
                if (!didLook) {
                    host.m_21563_().m_148051_(target);
                }
                // Additionally, force-synchronize body/head orientation to reduce perceived facing issues
                try {
                    double dx = target.m_20185_() - host.m_20185_();
                    double dz = target.m_20189_() - host.m_20189_();
                    // Converts the x-z direction to the entity yaw convention: a target straight
                    // along +z gives atan2 of 90 degrees, minus 90, so yaw 0.
                    float yawDeg = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
                    host.m_146922_(yawDeg); // yaw
                    host.m_5618_(yawDeg);   // body yaw
                    host.m_5616_(yawDeg);   // head yaw
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }

        if (ambushHold) {
            return;
        }
    }

    /**
     * Prevent vanilla GunAttackGoal from nuking the path while our AI is in control.
     * We cancel the stop() call if we believe the target is still valid and it's within extended range.
     */
    @Redirect(method = {"tick","m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"), remap = false, require = 0)
    private void tm_preventForcedStop(PathNavigation navigation) {
        // The goal's own stop call is skipped while m_6084_ is true for the target, the host sees
        // it, and it is within detection range plus a buffer of the larger of 4 blocks and 15
        // percent; e.g. range 40 gives buffer 6, so the stop is skipped up to 46 blocks (squared
        // 2116). Otherwise, or if any step throws, the goal's call runs.
        try {
            Mob host = getHostMob();
            if (host != null) {
                LivingEntity target = host.m_5448_();
                if (target != null && target.m_6084_()) {
                    boolean hasLos = host.m_142582_(target);
                    double distSqr = host.m_20280_(target);
                    double detectionRange = DetectionUtil.getDetectionRange(host, target);

                    // DISTANCE DEBUG
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("Gun range: {} -> {}", host.m_7755_().getString(), detectionRange);
                    }

                    if (detectionRange > 0) {
                        double buffer = Math.max(4.0, detectionRange * 0.15);
                        double max = detectionRange + buffer;
                        if (hasLos && distSqr <= max * max) {
                            return; // Don't stop navigation
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        navigation.m_26573_(); // Execute original behavior when disengaging
    }

    // --- Helper tactical routines ---
    private void tm_applyFeintStrafe(Mob host, LivingEntity target, boolean fromSkirmish) {
        // Moves the host backward and sideways relative to the target by writing both the move
        // control and the velocity, with feint phases, bunny hops and periodic side flips shaping
        // the motion. With fromSkirmish true the current path is kept and a non-positive detection
        // range does not end the strafe.
        if (host == null || target == null) return;
        // In or above water the strafe is abandoned: boost and path are cleared and navigation is
        // unblocked.
        try { if (tm_isInOrAboveWater(host)) { tm_applySprintifyBoost(host, false); tm_stopNavigation(host); tm_suppressNavigation = false; return; } } catch (Throwable ignored) {}
        boolean bhopActive = false;
        // Hop state advances before the strafe so a landing flip of tm_gunStrafeRight already
        // applies to this tick's motion.
        try { bhopActive = tm_tickBhop(host); } catch (Throwable ignored) { bhopActive = false; }
        tm_gunStrafeTicks++;
        // Feint cycle alternates soft and hard phases with randomized durations
        boolean feintEnabled = false;
        try { feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get(); } catch (Throwable ignored) {}
        if (feintEnabled) {
            // When a phase runs out the phase switches and a duration between min and max
            // inclusive is drawn, e.g. hard min 10 and max 20 gives 10 to 20 ticks; entering the
            // hard phase also flips the strafe side. A max below min is raised to min, giving a
            // fixed duration.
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
            } else tm_feintTicks--;
        }
        double detectionRange = 0.0;
        try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
        // Outside a skirmish, an unknown detection range ends the strafe before any movement is
        // written.
        if (detectionRange <= 0 && !fromSkirmish) { tm_gunStrafeTicks = 0; return; }
        double dx = target.m_20185_() - host.m_20185_();
        double dz = target.m_20189_() - host.m_20189_();
        float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
        float baseFwd = TeamConfig.COMMON.gunStrafeForwardPush.get().floatValue();
        float sideRand = 0.9f + host.m_217043_().m_188501_() * 0.2f; // [0.9, 1.1]
        float fwdRand = 0.9f + host.m_217043_().m_188501_() * 0.2f;  // [0.9, 1.1]
        // Sideways push is capped at 0.6 before feint scaling.
        float sideways = Math.min(0.6f, baseSide * sideRand);
        // Backward magnitude: the host backs away from the target while strafing
        float backwardMag = baseFwd * (0.9f + host.m_217043_().m_188501_() * 0.8f) * fwdRand;
        // The soft phase scales both pushes but keeps backward at least 0.6 times the base; the
        // hard phase caps sideways at gunFeintSideCap and backward at gunFeintHardForwardCap, yet
        // backward never drops below 1.4 times the base, so a lower cap is overridden. Without
        // feints backward is at least 0.8 times the base.
        if (feintEnabled) {
            double sideCap = TeamConfig.COMMON.gunFeintSideCap.get();
            if (tm_feintPhase == 0) {
                double sScale = TeamConfig.COMMON.gunFeintSoftSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintSoftForwardScale.get();
                sideways *= (float)sScale;
                backwardMag = Math.max(backwardMag * (float)fScale, baseFwd * 0.6f);
            } else {
                double sScale = TeamConfig.COMMON.gunFeintHardSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintHardForwardScale.get();
                double fCap = TeamConfig.COMMON.gunFeintHardForwardCap.get();
                sideways = (float)Math.min(sideCap, sideways * sScale);
                double scaled = Math.min(fCap, backwardMag * fScale);
                backwardMag = Math.max((float)scaled, baseFwd * 1.4f);
            }
        } else {
            backwardMag = Math.max(backwardMag, baseFwd * 0.8f);
        }
        // Extra randomized backward bias, proportional to the base forward push
        backwardMag += baseFwd * (0.35f + host.m_217043_().m_188501_() * 0.45f);
        // Backward motion is expressed as a negative forward value; the extra bias added just
        // before contributes 0.35 to 0.8 times the base push.
        float forward = -backwardMag;
        // In the air, with hops enabled, sideways is scaled by gunBhopAirStrafeScale and clamped
        // to 0 to 1.2; a non-positive or non-finite scale falls back to 1.
        if (!tm_isOnGround(host)) {
            boolean bhopEnabled = false;
            try { bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { bhopEnabled = false; }
            if (bhopEnabled) {
                double scale = 1.0;
                try { scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get(); } catch (Throwable ignored) { scale = 1.0; }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) scale = 1.0;
                sideways = (float)Math.max(0.0, Math.min(1.2, sideways * scale));
            }
        }
        // Keep looking at the enemy while strafing in short moves to allow peek-window shots
        try {
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                float yawSpeed = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitchSpeed = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                // Sync body/head orientation quickly to reduce perceived facing issues during strafing
                float yawDeg = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
                host.m_146922_(yawDeg);
                host.m_5618_(yawDeg);
                host.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}
        // The path is dropped only for the plain strafe; during a skirmish the move toward the
        // point is kept.
        if (!fromSkirmish) tm_stopNavigation(host);
        // The forward value is clamped to zero or below, so this call never pushes the host toward
        // the target.
        try { host.m_21566_().m_24988_(Math.min(0.0f, forward), tm_gunStrafeRight ? sideways : -sideways); } catch (Throwable ignored) {}
        // Blend the strafe velocity into the current momentum
        try {
            // Velocity keeps 60 percent of current horizontal momentum and adds a quarter of the
            // strafe vector; vertical velocity is untouched. E.g. from rest, forward -0.5 and
            // sideways 0.4 give a horizontal speed of about 0.16, under the 0.18 cap.
            double ang = Math.atan2(dz, dx);
            double fvx = Math.cos(ang) * forward;
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI/2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI/2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            Vec3 cur = host.m_20184_();
            // Keep much of current momentum to avoid sudden starts/stops
            Vec3 next = new Vec3(cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                                 cur.f_82480_,
                                 cur.f_82481_ * 0.6 + (fvz + svz) * 0.25);
            // Clamp horizontal speed to avoid spazzing
            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            // The cap is 0.18 normally or gunBhopMaxHorizontalSpeed during a burst; a negative or
            // non-finite value falls back to 0.18, and a faster result is scaled down keeping its
            // direction.
            double maxH = 0.18;
            if (bhopActive) {
                try { maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get(); } catch (Throwable ignored) { maxH = 0.24; }
            }
            if (!(maxH >= 0.0) || Double.isNaN(maxH) || Double.isInfinite(maxH)) maxH = 0.18;
            if (h > maxH && h > 1e-6) { double s = maxH / h; next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s); }
            host.m_20256_(next);
            // If the host hasn't moved much for several ticks, apply a strong nudge to un-stick
            double speed = next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_;
            // A squared speed below 0.0009 means under 0.03 blocks per tick.
            if (speed < 0.0009) {
                tm_standstillTicks++;
            } else {
                tm_standstillTicks = 0;
            }
            // Once five slow ticks accumulate the nudge repeats every tick until a tick is fast
            // again, because the counter is not reset here.
            if (tm_standstillTicks >= 5) {
                // Sideways nudge in the current strafe direction
                double boost = 0.35;
                double bsvx = Math.cos(ang + Math.PI/2.0) * (tm_gunStrafeRight ? boost : -boost);
                double bsvz = Math.sin(ang + Math.PI/2.0) * (tm_gunStrafeRight ? boost : -boost);
                // The nudge keeps 40 percent of the blended velocity and adds 0.35 sideways on the
                // current strafe side.
                host.m_20334_(next.f_82479_ * 0.4 + bsvx, next.f_82480_, next.f_82481_ * 0.4 + bsvz);
            }
        } catch (Throwable ignored) {}
        // Undo potential goal-stop from other sources
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                try { Field f = c.getDeclaredField("stopped"); f.setAccessible(true); f.setBoolean(this, false); break; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
            }
        } catch (Throwable ignored) {}
        // During a hop burst side flips come only from landings, so the toggle timer is frozen.
        if (!bhopActive) {
            // Toggle strafe direction after a jittered interval
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            // The interval is at least 6 ticks, jittered to 75 to 125 percent; e.g. 20 gives 15 to
            // 25 ticks before the next flip.
            if (tm_strafeToggleTicksLeft <= 0) {
                int jitter = (int)Math.round(baseToggle * (0.75 + host.m_217043_().m_188500_() * 0.5));
                tm_strafeToggleTicksLeft = Math.max(1, jitter);
                tm_gunStrafeRight = !tm_gunStrafeRight;
            } else {
                tm_strafeToggleTicksLeft--;
            }
        }
    }
    /**
     * Advances the bunny-hop state once per strafe tick and returns whether a burst is active. A
     * burst starts only off cooldown when a random roll below gunBhopStartChance succeeds, lasts
     * gunBhopWindowTicks (at least 1), and starts the cooldown when it ends. Inside a burst the
     * host jumps whenever it is on the ground with the jump cooldown run out, and each landing
     * flips the strafe side and may crouch it.
     */
    private boolean tm_tickBhop(Mob host) {
        if (host == null) return false;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { enabled = false; }
        // Disabling hops clears all burst state, cooldown included.
        if (!enabled) {
            tm_clearBhop(host);
            return false;
        }
        Level lvl = null;
        try { lvl = host.m_9236_(); } catch (Throwable ignored) { lvl = null; }
        if (lvl == null) return false;
        long now = 0L;
        try { now = lvl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        boolean onGround = tm_isOnGround(host);

        // The landing crouch counts down here on each call, before the burst checks; an expiring
        // burst cancels it below.
        if (tm_bhopCrouchTicksLeft > 0) {
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(host, true);
        } else {
            tm_setSneaking(host, false);
        }

        boolean active = (tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick);
        // The first call after the window passes sets the cooldown to now plus
        // gunBhopCooldownTicks, never shortening an existing one, and resets the per-burst state.
        if (!active && tm_bhopUntilTick > 0L && now > tm_bhopUntilTick) {
            int cd = 0;
            try { cd = TeamConfig.COMMON.gunBhopCooldownTicks.get(); } catch (Throwable ignored) { cd = 0; }
            tm_bhopCooldownUntilTick = Math.max(tm_bhopCooldownUntilTick, now + Math.max(0, cd));
            tm_bhopUntilTick = 0L;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = true;
            tm_bhopCrouchTicksLeft = 0;
            tm_setSneaking(host, false);
        }

        if (!active) {
            // Start a new burst only when off cooldown and a random roll succeeds
            if (now < tm_bhopCooldownUntilTick) return false;
            double chance = 0.0;
            try { chance = TeamConfig.COMMON.gunBhopStartChance.get(); } catch (Throwable ignored) { chance = 0.0; }
            // A zero, negative or non-finite chance means no burst ever starts.
            if (!(chance > 0.0) || Double.isNaN(chance) || Double.isInfinite(chance)) return false;
            try {
                if (host.m_217043_().m_188500_() >= chance) return false;
            } catch (Throwable ignored) { return false; }
            int win = 0;
            try { win = TeamConfig.COMMON.gunBhopWindowTicks.get(); } catch (Throwable ignored) { win = 0; }
            win = Math.max(1, win);
            // E.g. now 1000 and window 40 keep the burst active through tick 1040.
            tm_bhopUntilTick = now + win;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = onGround;
            active = true;
        }

        if (tm_bhopJumpCooldownLeft > 0) tm_bhopJumpCooldownLeft--;

        // A landing is an on-ground tick that follows an airborne one.
        if (onGround && !tm_bhopLastOnGround) {
            tm_gunStrafeRight = !tm_gunStrafeRight;
            int crouch = 0;
            try { crouch = TeamConfig.COMMON.gunBhopCrouchTicksOnLand.get(); } catch (Throwable ignored) { crouch = 0; }
            if (crouch > 0) tm_bhopCrouchTicksLeft = Math.max(tm_bhopCrouchTicksLeft, crouch);
        }

        int jumpCd = 0;
        try { jumpCd = TeamConfig.COMMON.gunBhopJumpCooldownTicks.get(); } catch (Throwable ignored) { jumpCd = 0; }
        jumpCd = Math.max(0, jumpCd);

        // A jump can fire on the very tick a burst starts; the next waits for
        // gunBhopJumpCooldownTicks further calls of this counter.
        if (onGround && tm_bhopJumpCooldownLeft <= 0) {
            tm_triggerJump(host);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        tm_bhopLastOnGround = onGround;
        return active;
    }

    /**
     * Resets every hop field, cooldown included, and takes the host out of its crouch.
     */
    private void tm_clearBhop(Mob host) {
        tm_bhopUntilTick = 0L;
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (host != null) tm_setSneaking(host, false);
    }

    /**
     * setShiftKeyDown is looked up once for all instances; when it is missing the host's pose is
     * set to CROUCHING or STANDING instead.
     */
    private void tm_setSneaking(Mob host, boolean sneaking) {
        if (host == null) return;
        try {
            if (!TM_SET_SHIFT_KEY_DOWN_TRIED) {
                TM_SET_SHIFT_KEY_DOWN_TRIED = true;
                try {
                    TM_SET_SHIFT_KEY_DOWN = Entity.class.getMethod("setShiftKeyDown", boolean.class);
                } catch (Throwable ignored) { TM_SET_SHIFT_KEY_DOWN = null; }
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
     * Reads the Entity field named onGround by reflection; when the field or its value is
     * unavailable the host is treated as grounded.
     */
    private boolean tm_isOnGround(Mob host) {
        if (host == null) return true;
        try {
            if (!TM_ON_GROUND_FIELD_TRIED) {
                TM_ON_GROUND_FIELD_TRIED = true;
                try {
                    TM_ON_GROUND_FIELD = Entity.class.getDeclaredField("onGround");
                    TM_ON_GROUND_FIELD.setAccessible(true);
                } catch (Throwable ignored) { TM_ON_GROUND_FIELD = null; }
            }
            if (TM_ON_GROUND_FIELD == null) return true;
            Object v = TM_ON_GROUND_FIELD.get(host);
            if (!(v instanceof Boolean)) return true;
            return (Boolean) v;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Calls jump() on the object returned by m_21569_ when that method is found, looked up once on
     * the class of the first such object, then raises vertical velocity to at least gunBhopJumpY
     * (0.42 by default or on a bad value); without it only the velocity is raised. A larger upward
     * velocity already present is kept.
     */
    private void tm_triggerJump(Mob host) {
        if (host == null) return;

        // Prefer the mob's JumpControl when its jump() method is available.
        try {
            Object jc = host.m_21569_();
            if (jc != null) {
                if (!TM_JUMP_CONTROL_JUMP_TRIED) {
                    TM_JUMP_CONTROL_JUMP_TRIED = true;
                    try {
                        TM_JUMP_CONTROL_JUMP = jc.getClass().getMethod("jump");
                    } catch (Throwable ignored) { TM_JUMP_CONTROL_JUMP = null; }
                }
                if (TM_JUMP_CONTROL_JUMP != null) {
                    TM_JUMP_CONTROL_JUMP.invoke(jc);

                    // Enforce configured hop height (vanilla would be ~0.42 on land). If configured higher, apply it.
                    double jumpY = 0.42;
                    try {
                        try { jumpY = TeamConfig.COMMON.gunBhopJumpY.get(); } catch (Throwable ignored) { jumpY = 0.42; }
                        if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
                        Vec3 v = host.m_20184_();
                        if (v == null) v = new Vec3(0, 0, 0);
                        host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
                    } catch (Throwable ignored) {}

                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: kick vertical velocity directly.
        try {
            Vec3 v = host.m_20184_();
            if (v == null) v = new Vec3(0, 0, 0);
            double jumpY = 0.42;
            try { jumpY = TeamConfig.COMMON.gunBhopJumpY.get(); } catch (Throwable ignored) { jumpY = 0.42; }
            if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
            host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
        } catch (Throwable ignored) {}
    }

    /**
     * Tolerates a null navigation; being called from this class rather than from the goal's tick
     * body, it is not routed through tm_preventForcedStop.
     */
    private void tm_stopNavigation(Mob host) {
        try {
            PathNavigation nav = host.m_21573_();
            if (nav != null) nav.m_26573_();
        } catch (Throwable ignored) {}
    }

    // --- Water safety helpers ---
    private boolean tm_isInOrAboveWater(Mob host) {
        // Counts as water when m_20072_ is true or the fluid at the host's block or the block
        // below carries FluidTags.f_13131_.
        if (host == null) return false;
        try { if (host.m_20072_()) return true; } catch (Throwable ignored) {}
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = host.m_20183_();
            if (lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_)) return true;
            BlockPos below = bp.m_7495_();
            if (lvl.m_6425_(below).m_205070_(FluidTags.f_13131_)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Checks only the block containing the point; any failure counts as not water.
     */
    private boolean tm_isWaterAt(Mob host, Vec3 pos) {
        if (host == null || pos == null) return false;
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable ignored) {}
        return false;
    }

    // --- Malice heatmap helpers ---
    private double tm_getMalice(Mob host, Vec3 pos) {
        // Null input or a heatmap error gives Double.MAX_VALUE, so that side loses the comparison
        // in applyGunTactics; with malice disabled every point scores 0, leaving the choice to the
        // strafe side.
        if (host == null || pos == null) return Double.MAX_VALUE;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        try {
            return MaliceHeatmap.penaltyAt(host.m_9236_(), pos);
        } catch (Throwable ignored) {}
        return Double.MAX_VALUE;
    }

    /**
     * Searches for a lower-penalty point near the candidate: 6 directions around the bearing
     * pointing away from the threat, at 0.75, 1.5 and 2.25 blocks, 18 samples in total. A sample
     * replaces the best only if lower by more than 0.0001, and the search stops as soon as one
     * scores 0.0001 or less.
     */
    private Vec3 tm_avoidMalice(Mob host, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || host == null) return candidate;
        if (!TeamConfig.COMMON.enableMalice.get()) return candidate;
        Level lvl = host.m_9236_();
        if (lvl == null) return candidate;

        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        // A candidate already scoring 0.001 or less is kept unchanged.
        if (bestPenalty <= 1e-3) return candidate;

        Vec3 best = candidate;
        double baseAngle = 0.0;
        // Without a threat position the base bearing stays 0, the +x direction.
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }

        final double[] offsets = new double[] { 0.0, Math.PI / 2.0, -Math.PI / 2.0, Math.PI, Math.PI / 4.0, -Math.PI / 4.0 };
        for (int step = 1; step <= 3; step++) {
            double dist = 0.75 * step;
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
                    if (bestPenalty <= 1e-4) return best;
                }
            }
        }
        return best;
    }

    /**
     * If the candidate is closer to the target than the host is now, it is pushed outward along
     * the target-to-candidate bearing to the current distance plus 0.25; e.g. host 10 blocks away
     * and candidate 8 blocks away give a push of 2.25, leaving it 10.25 away. Only x and z change.
     */
    private Vec3 tm_keepDistance(Mob host, LivingEntity target, Vec3 candidate) {
        if (host == null || target == null || candidate == null) return candidate;
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            double curDist = Math.sqrt(dx * dx + dz * dz);
            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);
            // Shortfalls up to 0.01 blocks are tolerated.
            if (newDist + 0.01 < curDist) {
                double ax = adjusted.f_82479_ - target.m_20185_();
                double az = adjusted.f_82481_ - target.m_20189_();
                double al = Math.sqrt(ax * ax + az * az);
                // A candidate almost on top of the target has no usable bearing and is left as is.
                if (al > 1e-3) {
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
     * The one-shot pass wins over the block and is consumed by this call; otherwise a call is
     * allowed only when navigation is not suppressed.
     */
    private boolean tm_shouldAllowNavigation() {
        if (tm_allowNavOnce) {
            tm_allowNavOnce = false;
            return true;
        }
        return !tm_suppressNavigation;
    }

    /**
     * Each of the goal's three navigation calls inside tick passes through the same gate; a
     * refused call also drops the current path and returns false to the goal.
     */
    @Redirect(method = {"tick","m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26536_(Lnet/minecraft/world/level/pathfinder/Path;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPath(PathNavigation navigation, Path path, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26536_(path, speed);
    }

    /**
     * Same gate for the entity-target form of the call.
     */
    @Redirect(method = {"tick","m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToEntity(PathNavigation navigation, Entity entity, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_5624_(entity, speed);
    }

    /**
     * Same gate for the coordinate form of the call.
     */
    @Redirect(method = {"tick","m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26519_(DDDD)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPos(PathNavigation navigation, double x, double y, double z, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26519_(x, y, z, speed);
    }

    /**
     * Finds the goal's host by reflection on every call: first a field named mob anywhere in the
     * class chain, then, if that is missing or not a Mob, the first declared field in the chain
     * that holds a Mob. Returns null when neither search finds one.
     */
    private Mob getHostMob() {
        // Prefer the conventional field name first to avoid traversing all fields every tick
        try {
            Class<?> clz = this.getClass();
            while (clz != null) {
                try {
                    Field f = clz.getDeclaredField("mob");
                    f.setAccessible(true);
                    Object val = f.get(this);
                    if (val instanceof Mob) return (Mob) val;
                    // A mob field that does not hold a Mob ends this search and falls through to
                    // the full field scan.
                    break;
                } catch (NoSuchFieldException ignored) {
                    clz = clz.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                Field[] fields = c.getDeclaredFields();
                for (Field f : fields) {
                    try { f.setAccessible(true); Object val = f.get(this); if (val instanceof Mob) return (Mob) val; } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
