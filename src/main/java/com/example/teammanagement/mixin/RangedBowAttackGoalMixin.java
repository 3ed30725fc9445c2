package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.SoundAttractHelper;
import com.example.teammanagement.ai.SuppressionPeekCache;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into RangedBowAttackGoal to force bow usage for suppression dummies.
 * Also adds general ranged tactics (cover seeking, range keeping, strafing) against other targets.
 */
@Mixin(RangedBowAttackGoal.class)
public class RangedBowAttackGoalMixin {

    /**
     * This is static, so the banner is logged at most once across all goal instances, not once per
     * mob.
     */
    private static boolean mixinLogged = false;
    private int tm_chargeTicks = 0;
    private UUID tm_lastTargetId = null;
    private Field tm_widenedRadiusField = null; // attackRadiusSqr while widened for a suppression target
    private Object tm_savedRadius = null; // its value before the widening
    private int tm_strafeTicks = 0;
    private boolean tm_strafeRight = true;
    private int tm_noLosTicks = 0;

    @Inject(method = "canContinueToUse", at = @At("HEAD"), require = 0)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) TeamManagementMod.LOGGER.info("[RangedBowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
        }
        forceBowForSuppressionTarget();
    }

    @Inject(method = "canUse", at = @At("HEAD"), require = 0)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) TeamManagementMod.LOGGER.info("[RangedBowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
        }
        forceBowForSuppressionTarget();
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onTickStart(CallbackInfo ci) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) TeamManagementMod.LOGGER.info("[RangedBowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
        }
        forceBowForSuppressionTarget();
        applyBowTactics();
    }
    
    /**
     * This runs after the goal's own tick() so the forced values are back in place before the next
     * canUse/canContinueToUse check.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void onTickEnd(CallbackInfo ci) {
        // Re-apply the forcing after the goal's own tick() has run
        forceBowForSuppressionTarget();

        // Under a SUPPRESSION order, stop horizontal movement toward the dummy unless peeking.
        Mob host = findHostMob();
        if (host == null) return;
        LivingEntity target = host.m_5448_();
        if (target == null) return;
        if (!isSuppressionTarget(target, host)) return;
        int teamId = TeamManager.getTeamId(host.m_20148_());
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.SUPPRESSION) return;
        try {
            // If we're peeking this tick, don't cancel movement
            long peekUntil = 0L;
            try { peekUntil = SuppressionPeekCache.get(host); } catch (Throwable ignored) {}
            // The peek window is inclusive of peekUntil. If the cache lookup fails, peekUntil
            // stays 0, so navigation is cancelled.
            boolean allowNav = host.m_9236_() != null && host.m_9236_().m_46467_() <= peekUntil;
            if (!allowNav) {
                host.m_21573_().m_26573_();
                // Only horizontal velocity is zeroed. Vertical motion is kept so the mob still
                // falls or jumps normally.
                host.m_20334_(0, host.m_20184_().f_82480_, 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * General ranged tactics: seek cover after losing line of sight for a while, otherwise keep range and sidestep.
     * Also marks the target in the MaliceHeatmap.
     */
    private void applyBowTactics() {
        Mob host = findHostMob();
        if (host == null) return;
        // Don't interfere with incapacitated downed bodies (bleeding out / unconscious).
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(host)) return; } catch (Throwable ignored) {}
        // While reviving, hold position so the reviver stays stationary.
        try { if (host.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
        LivingEntity target = host.m_5448_();
        if (target == null) return;
        // No strafing/cover tactics against suppression targets.
        if (isSuppressionTarget(target, host)) return;

        // Record the enemy in the heatmap
        try { MaliceHeatmap.markEnemy(host.m_9236_(), target); } catch (Throwable ignored) {}

        long now = host.m_9236_().m_46467_();
        CompoundTag tag = host.getPersistentData();

        // Detect "release shot" moment by edge-triggered item use state.
        boolean using = false;
        try { using = host.m_6117_(); } catch (Throwable ignored) {}
        boolean wasUsing = false;
        try { wasUsing = tag.m_128471_("TM_BowWasUsing"); } catch (Throwable ignored) {}
        // This is an edge trigger: the pause starts only on the call where use goes from true to
        // false. The previous state is kept in persistent data, not in this goal.
        if (wasUsing && !using) {
            // Just stopped using the bow (likely released). Impose a short pause.
            tag.m_128356_("TM_PostShotPauseUntil", now + 10L);
        }
        tag.m_128379_("TM_BowWasUsing", using);

        // Respect a brief post-shot pause window if set
        long pauseUntil = 0L;
        try { pauseUntil = tag.m_128454_("TM_PostShotPauseUntil"); } catch (Throwable ignored) {}
        // The window is inclusive, so now + 10 holds the mob still for 11 ticks. The early return
        // also freezes tm_noLosTicks and the strafe counter during the pause.
        if (now <= pauseUntil) {
            // Freeze horizontal motion while paused
            try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            try { host.m_20334_(0, host.m_20184_().f_82480_, 0); } catch (Throwable ignored) {}
            return;
        }

        boolean hasLos = false;
        try { hasLos = host.m_21574_().m_148306_(target); } catch (Throwable ignored) {}

        // Track how long we've lost LOS
        if (!hasLos) tm_noLosTicks++;
        else tm_noLosTicks = 0;

        // Flee-to-cover behavior when LOS has been lost for a while and order isn't AMBUSH
        boolean ambushHold = false;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            ambushHold = (order == TeamOrders.Order.AMBUSH);
        } catch (Throwable ignored) {}

        // This needs 12 consecutive calls without line of sight. Any call with sight resets the
        // count, and AMBUSH disables cover-seeking entirely.
        if (!ambushHold && !hasLos && tm_noLosTicks >= 12) {
            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            // If the team lookup fails or there is no team (id 0), the team-agnostic cover search
            // is used.
            int tmTeam = 0; try { tmTeam = TeamManager.getTeamId(host.m_20148_()); } catch (Throwable ignored) { tmTeam = 0; }
            Vec3 cover = (tmTeam > 0)
                ? CoverFinder.findCoverForTeam(host, tmTeam, host.m_20182_(), target.m_20182_(), radius, minH, samples)
                : CoverFinder.findCover(host, host.m_20182_(), target.m_20182_(), radius, minH, samples);
            if (cover != null) {
                // Add slight lateral offset to break static trees/corner bunching
                double dx = target.m_20185_() - host.m_20185_();
                double dz = target.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_strafeRight ? Math.PI/2 : -Math.PI/2);
                // The sideways offset is 0.6 to 1.2 blocks, perpendicular to the line toward the
                // target, on the current strafe side.
                double amp = 0.6 + host.m_217043_().m_188500_() * 0.6;
                Vec3 coverAdj = new Vec3(cover.f_82479_ + Math.cos(perp) * amp, cover.f_82480_, cover.f_82481_ + Math.sin(perp) * amp);
                try { NavLimiter.maybeMoveTo(host, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_, 1.1); } catch (Throwable ignored) {}
                // Keep maintaining look-at so they can shoot while moving (config toggle)
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        host.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                // Returning here skips strafing, so tm_strafeTicks does not advance while moving
                // to cover.
                return;
            }
        }

        // Small strafe / range keeping to avoid straight-line peeking (skip if AMBUSH)
        tm_strafeTicks++;
        if (!ambushHold && tm_strafeTicks % 6 == 0) {
            // Stay near the edge of the detection range.
            double desiredRange = 32.0;
            try {
                if (target instanceof Mob targetMob && host.m_9236_() != null) {
                    desiredRange = SoundAttractHelper.getRealisticStealthDetectionRange(targetMob, host, host.m_9236_(), () -> 32.0);
                }
            } catch (Throwable ignored) {}
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            double d = Math.sqrt(dx*dx + dz*dz);
            // With the default range of 32, edge is 28.8. The mob backs off below 25.92, closes in
            // above 30.24, and only sidesteps in between. The 8.0 floor keeps very short detection
            // ranges from pulling it into melee range.
            double edge = Math.max(8.0, desiredRange * 0.9); // within ~90% of detect range

            boolean moved = false;
            if (d < edge * 0.9) {
                // push back up to edge
                double angAway = Math.atan2(host.m_20189_() - target.m_20189_(), host.m_20185_() - target.m_20185_());
                double step = Math.min(2.0, edge - d);
                // Back-off distance is 1.5 to 2.5 blocks, since step is capped at 2.
                double nx = host.m_20185_() + Math.cos(angAway) * (1.5 + step * 0.5);
                double nz = host.m_20189_() + Math.sin(angAway) * (1.5 + step * 0.5);
                try { NavLimiter.maybeMoveTo(host, nx, host.m_20186_(), nz, 0.85); } catch (Throwable ignored) {}
                moved = true;
            } else if (d > edge * 1.05) {
                // close modestly toward edge
                double angTo = Math.atan2(dz, dx);
                double step = Math.min(2.0, d - edge);
                // step is at most 2, so step * 0.5 never exceeds 1 and the closing move is always
                // 1 block.
                double nx = host.m_20185_() + Math.cos(angTo) * Math.max(1.0, step * 0.5);
                double nz = host.m_20189_() + Math.sin(angTo) * Math.max(1.0, step * 0.5);
                try { NavLimiter.maybeMoveTo(host, nx, host.m_20186_(), nz, 0.85); } catch (Throwable ignored) {}
                moved = true;
            }

            if (!moved) {
                // If at the right range, do a subtle sidestep for variety
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_strafeRight ? Math.PI/2 : -Math.PI/2);
                // Use per-mob random variance to avoid all mobs strafing identically
                float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
                float sideRand = 0.80f + host.m_217043_().m_188501_() * 0.40f; // ±20%
                // For a base push of 1.0, the sidestep is 0.8 to 1.2 blocks. The result is clamped
                // to 0.5 to 1.5 whatever the config holds.
                double s = Math.min(1.5, Math.max(0.5, baseSide * sideRand));
                double nx = host.m_20185_() + Math.cos(perp) * s;
                double nz = host.m_20189_() + Math.sin(perp) * s;
                try { NavLimiter.maybeMoveTo(host, nx, host.m_20186_(), nz, 0.80); } catch (Throwable ignored) {}
            }
        }
        // Flip strafe direction occasionally
        if (tm_strafeTicks % 36 == 0) tm_strafeRight = !tm_strafeRight;

        // Quick aim face for crisper peeks if configured
        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                try {
                    // If the speed-based look throws, the fallback snaps the head to the target
                    // without the configured speeds.
                    host.m_21563_().m_24960_(target, yaw, pitch);
                } catch (Throwable t) {
                    // Fallback: snap face
                    host.m_21563_().m_148051_(target);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Check if a target is a suppression dummy, either directly or via the
     * negative team id pattern derived from the mob's team.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob host) {
        if (entity == null || host == null) return false;
        
        // Check if it's a suppression dummy
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        // Also check: is this entity a dummy (negative teamId pattern)
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(host.m_20148_());
        // If entity has negative teamId and matches our target pattern, it might be a dummy
        return mobTeam > 0 && entityTeam == -(mobTeam + 1);
    }

    private void forceBowForSuppressionTarget() {
        Mob host = findHostMob();
        if (host == null) {
            return;
        }
        
        // ONLY force bow for suppression targets (dummies)
        LivingEntity target = host.m_5448_();
        // Give back the attack radius widened for a suppression target once the target is another
        if (tm_widenedRadiusField != null && (target == null || !isSuppressionTarget(target, host))) {
            // This writes back the boxed value read by get(), so the float is restored unchanged.
            // The field reference is cleared afterwards so the restore runs only once per
            // widening.
            try { tm_widenedRadiusField.set(this, tm_savedRadius); } catch (Throwable ignored) {}
            tm_widenedRadiusField = null;
        }
        if (target != null && isSuppressionTarget(target, host)) {
            if (tm_lastTargetId == null || !tm_lastTargetId.equals(target.m_20148_())) {
                tm_lastTargetId = target.m_20148_();
                tm_chargeTicks = 0;
            }

            Integer oldSeeTime = null;
            try {
                // Try common RangedBowAttackGoal field names via traversal (robust across mappings)
                Field fSee = null;
                // Names are tried in order in each class, and the walk stops at the first class
                // that declares one of them. If none match, seeTime is left untouched.
                for (Class<?> c = this.getClass(); c != null && fSee == null; c = c.getSuperclass()) {
                    try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                    if (fSee == null) try { fSee = c.getDeclaredField("f_25787_"); } catch (Throwable ignored) {} // seeTime at run time
                    if (fSee == null) {
                        try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                    }
                }
                if (fSee != null) {
                    fSee.setAccessible(true);
                    try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                    // This is rewritten on every call, so any decay done by the goal's tick() is
                    // undone each time.
                    fSee.set(this, 20); // 1 second of line-of-sight memory
                }

                // Boost attackRadius so range checks never deny firing
                try {
                    Field fRadius = null;
                    for (Class<?> c = this.getClass(); c != null && fRadius == null; c = c.getSuperclass()) {
                        try { fRadius = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                        if (fRadius == null) try { fRadius = c.getDeclaredField("f_25785_"); } catch (Throwable ignored) {} // attackRadiusSqr at run time
                    }
                    if (fRadius != null) {
                        fRadius.setAccessible(true);
                        double current = 0.0;
                        try { current = fRadius.getDouble(this); } catch (Throwable ignored) {}
                        // The value is compared against the squared attack radius, so the +1.0 is
                        // in squared units. For example, 400.0 gives a radius of 401.0.
                        double need = host.m_20280_(target) + 1.0; // ensure we can reach
                        if (current < need) {
                            // The original value is saved only on the first widening. A later
                            // widening for a farther dummy must not overwrite it, or the restore
                            // would put back an already widened radius.
                            if (tm_widenedRadiusField == null) { tm_savedRadius = fRadius.get(this); tm_widenedRadiusField = fRadius; }
                            fRadius.setFloat(this, (float) need); // the field is a float
                        }
                    }
                } catch (Throwable ignored) {}

                // Hold the charge for a deliberate pull, then release to fire
                try {
                    if (!host.m_6117_()) {
                        // Starting use resets the charge count, so counting begins only once the
                        // bow is actually drawn.
                        host.m_6672_(InteractionHand.MAIN_HAND);
                        tm_chargeTicks = 0;
                    } else {
                        // tm_chargeTicks counts calls of this method, not game ticks. tick() alone
                        // calls it twice (HEAD and TAIL), and canUse/canContinueToUse add more, so
                        // the 22 threshold below is reached in fewer than 22 game ticks.
                        tm_chargeTicks++;
                    }
                } catch (Throwable ignored) {}

                // Release after ~22 ticks of charge
                try {
                    Field fAttack = null;
                    for (Class<?> c = this.getClass(); c != null && fAttack == null; c = c.getSuperclass()) {
                        try { fAttack = c.getDeclaredField("attackTime"); } catch (Throwable ignored) {}
                        if (fAttack == null) try { fAttack = c.getDeclaredField("f_25786_"); } catch (Throwable ignored) {} // attackTime at run time
                        if (fAttack == null) {
                            try { fAttack = c.getDeclaredField("attackDelay"); } catch (Throwable ignored) {}
                        }
                    }
                    // Zeroing attack time only happens when the field was found. The counter
                    // resets either way, so the next release needs another 22 calls.
                    if (tm_chargeTicks >= 22) {
                        if (fAttack != null) {
                            fAttack.setAccessible(true);
                            try { fAttack.set(this, 0); } catch (Throwable ignored) {}
                        }
                        tm_chargeTicks = 0;
                    }
                } catch (Throwable ignored) {}

                // This is keyed on the mob's tick count, not the debug flag. Because this method
                // runs several times per tick, the line can repeat within that tick.
                if (host.f_19797_ % 40 == 0) {
                    TeamManagementMod.LOGGER.info("[SuppressionFix] BOW: {} targeting {} - seeTime: {} -> {}", host.m_7755_().getString(), target.m_7755_().getString(), oldSeeTime != null ? oldSeeTime : "?", 20);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * This returns the value of the first non-null Mob-typed field found, walking from this class
     * up to its superclasses. Any reflection failure yields null, and every caller then does
     * nothing.
     */
    private Mob findHostMob() {
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                for (Field f : c.getDeclaredFields()) {
                    if (Mob.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob m) return m;
                    }
                }
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
