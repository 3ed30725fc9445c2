package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.SoundAttractHelper;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds suppression-fire support and positioning tactics (cover seeking, range keeping,
 * strafing and eye contact) to mobs using the crossbow attack goal.
 */
@Mixin(RangedCrossbowAttackGoal.class)
public class RangedCrossbowAttackGoalMixin {
    /**
     * Because this flag is static, the banner is logged at most once for all goal instances. The
     * flag is set even when debug is off, so turning debug on later logs nothing.
     */
    private static boolean mixinLogged = false;
    private int tm_strafeTicks = 0;
    private boolean tm_strafeRight = true;
    private int tm_noLosTicks = 0;
    private Field tm_widenedRadiusField = null; // attackRadiusSqr while widened for a suppression target
    private Object tm_savedRadius = null; // its value before the widening

    /**
     * With require = 0, a missing target method leaves this hook inactive instead of failing the
     * load.
     */
    @Inject(method = "canContinueToUse", at = @At("HEAD"), require = 0)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedXbowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        // This runs at the head of the call, so the goal's own logic already sees the adjusted
        // fields in the same call.
        forceCrossbowForSuppressionTarget();
    }

    @Inject(method = "canUse", at = @At("HEAD"), require = 0)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedXbowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        forceCrossbowForSuppressionTarget();
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onTickStart(CallbackInfo ci) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedXbowMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        forceCrossbowForSuppressionTarget();
        applyXbowTactics();
    }

    /**
     * Check if the target is a suppression dummy.
     * A target counts as one if it carries the suppression dummy marker, or if its
     * team ID == -(host team ID + 1) for a host with a positive team ID.
     */
    private boolean isSuppressionTarget(LivingEntity target, Mob host) {
        if (target == null || host == null) return false;
        
        // Check for suppression dummy marker (new system)
        if (SuppressionDummyUtil.isSuppressionDummy(target)) {
            return true;
        }
        
        // Also check old system: negative team ID where |team_id| - 1 matches host team
        int targetTeamId = TeamManager.getTeamId(target.m_20148_());
        int hostTeamId = TeamManager.getTeamId(host.m_20148_());
        
        // Old system: targetTeamId == -(hostTeamId + 1) means this is a suppression dummy
        return hostTeamId > 0 && targetTeamId == -(hostTeamId + 1);
    }

    /**
     * Force crossbow usage and override seeTime for suppression targets.
     * Called at the start of canUse, canContinueToUse and tick.
     * 
     * For suppression targets, we need seeTime to be high enough (20+) so the NPC will
     * think they can see the target through walls.
     */
    private void forceCrossbowForSuppressionTarget() {
        Mob host = findHostMob();
        if (host == null) return;

        LivingEntity target = host.m_5448_();
        // Give back the attack radius widened for a suppression target once the target is another
        if (tm_widenedRadiusField != null && (target == null || !isSuppressionTarget(target, host))) {
            try { tm_widenedRadiusField.set(this, tm_savedRadius); } catch (Throwable ignored) {}
            tm_widenedRadiusField = null;
        }
        if (target == null) return;

        // Check if this is a suppression target
        if (!isSuppressionTarget(target, host)) return;

        // Check if the team has the SUPPRESSION order active
        try {
            // If the order lookup throws, the empty catch lets the override continue as if
            // SUPPRESSION were active.
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            if (order != TeamOrders.Order.SUPPRESSION) {
                return; // Only apply for suppression targets when order is active
            }
        } catch (Throwable t) {
        }

        // Override seeTime in this goal instance
        Integer originalSeeTime = null;
        try {
            // Find seeTime field - look for "seeTime", "seeTimeTicks" or its run-time name
            Field fSee = null;
            // Each name is tried per class while walking up the hierarchy, and the search stops at
            // the first field found.
            for (Class<?> c = this.getClass(); c != null && fSee == null; c = c.getSuperclass()) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) try { fSee = c.getDeclaredField("f_25809_"); } catch (Throwable ignored) {} // seeTime at run time
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                }
            }
            if (fSee != null) {
                fSee.setAccessible(true);
                // The original value is read only for the debug log and is never put back.
                try { originalSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                // Set to high value so NPC thinks they can see the target through walls
                fSee.set(this, 20);
            }

            // Ensure attack radius covers the suppression target's distance
            try {
                Field fRadius = null;
                for (Class<?> c = this.getClass(); c != null && fRadius == null; c = c.getSuperclass()) {
                    try { fRadius = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                    if (fRadius == null) try { fRadius = c.getDeclaredField("f_25808_"); } catch (Throwable ignored) {} // attackRadiusSqr at run time
                }
                if (fRadius != null) {
                    fRadius.setAccessible(true);
                    double cur = 0.0;
                    try { cur = fRadius.getDouble(this); } catch (Throwable ignored) {}
                    // The +1.0 keeps the radius strictly above the value returned for this target,
                    // so the target at its current distance stays inside it. The radius is only
                    // ever grown here, never shrunk.
                    double desired = host.m_20280_(target) + 1.0;
                    if (cur < desired) {
                        // The original value is saved only on the first widening. Later, larger
                        // widenings then cannot overwrite it with an already widened value, and
                        // the restore above always gets the pre-widening radius.
                        if (tm_widenedRadiusField == null) { tm_savedRadius = fRadius.get(this); tm_widenedRadiusField = fRadius; }
                        // The field is a float, so setFloat is needed here: reflection will not
                        // narrow a double into a float field through set or setDouble.
                        fRadius.setFloat(this, (float) desired); // the field is a float
                    }
                }
            } catch (Throwable ignored) {}

            // Clear any remaining attack delay
            Field fAttack = null;
            for (Class<?> c = this.getClass(); c != null && fAttack == null; c = c.getSuperclass()) {
                try {
                    fAttack = c.getDeclaredField("attackTime");
                } catch (Throwable ignored) {
                }
                if (fAttack == null) {
                    try {
                        fAttack = c.getDeclaredField("attackDelay");
                    } catch (Throwable ignored) {
                    }
                }
                if (fAttack == null) try { fAttack = c.getDeclaredField("f_25810_"); } catch (Throwable ignored) {} // attackDelay at run time
            }
            if (fAttack != null) {
                fAttack.setAccessible(true);
                int current = 0;
                try {
                    // If the field does not hold an Integer, the cast throws, current stays 0, and
                    // nothing is reset.
                    current = (Integer) fAttack.get(this);
                } catch (Throwable ignored) {
                }

                // Only act if a delay is still pending
                if (current > 0) {
                    // The log is throttled to ticks where host.f_19797_ is a multiple of 40.
                    if (TeamConfig.COMMON.debug.get() && host.f_19797_ % 40 == 0) {
                        TeamManagementMod.LOGGER.info("[RangedXbowMixin] {} - Suppression target! seeTime: {} -> 20, attackTime: {} -> 0",
                            host.m_7755_().getString(), originalSeeTime != null ? originalSeeTime : "?", current);
                    }
                    // The delay is zeroed only when it is still positive, so a zero or negative
                    // value is left alone.
                    fAttack.set(this, 0);
                }
            }

            if (TeamConfig.COMMON.debug.get() && host.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] XBOW: {} targeting {} - seeTime: {} -> {}",
                    host.m_7755_().getString(), target.m_7755_().getString(), 
                    originalSeeTime != null ? originalSeeTime : "?", 20);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first non-null Mob-typed field, checking this class before its superclasses. Any
     * reflection failure returns null, which makes every caller do nothing.
     */
    private Mob findHostMob() {
        try {
            for (Class<?> c = this.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Mob.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob m) return m;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private void applyXbowTactics() {
        Mob host = findHostMob();
        if (host == null) return;

        // Downed mobs and mobs carrying tm_reviving_lock keep whatever the goal itself does; no
        // tactics are added for them.
        try { // If this mob is downed, do not interfere with their downed state
            if (DownedManager.isEnabled() && DownedManager.isDowned(host)) {
                return; // downed mob should remain in place
            }
        } catch (Throwable ignored) {}
        // Exclude entities with lock tag (e.g., helpers hiding to revive)
        try {
            if (host.m_19880_().contains("tm_reviving_lock")) {
                return; // do not interfere with non-combat revive hiding
            }
        } catch (Throwable ignored) {}

        LivingEntity target = host.m_5448_();
        if (target == null) return;

        // Don't interfere with suppression targets - they use a different system
        if (isSuppressionTarget(target, host)) return;

        // Track this target in the malice heatmap
        try { MaliceHeatmap.markEnemy(host.m_9236_(), target); } catch (Throwable ignored) {}

        // Determine LOS to target
        boolean hasLos = false;
        try { hasLos = host.m_21574_().m_148306_(target); } catch (Throwable ignored) {}
        // This keeps counting under AMBUSH, so cover seeking can fire as soon as the order
        // changes.
        if (!hasLos) tm_noLosTicks++; else tm_noLosTicks = 0;

        // Respect AMBUSH order: do not interfere (no repositioning/pursuit)
        boolean ambushHold = false;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            ambushHold = (order == TeamOrders.Order.AMBUSH);
        } catch (Throwable ignored) {}

        long tNow = host.m_9236_().m_46467_();
        CompoundTag tag = host.getPersistentData();
        boolean usingNow = false;
        try { usingNow = host.m_6117_(); } catch (Throwable ignored) {}
        boolean wasUsing = false;
        try { wasUsing = tag.m_128471_("TM_XbowWasUsing"); } catch (Throwable ignored) {}
        // The post-shot pause starts on the tick usingNow turns from true to false. The previous
        // state lives in persistent data, so it is tied to the mob rather than to this goal
        // instance.
        if (wasUsing && !usingNow) {
            // a shot just completed; enforce a brief pause (~0.5s)
            tag.m_128356_("TM_XbowPostShotPauseUntil", tNow + 10L);
        }
        tag.m_128379_("TM_XbowWasUsing", usingNow);

        long pauseUntil = 0L;
        try { pauseUntil = tag.m_128454_("TM_XbowPostShotPauseUntil"); } catch (Throwable ignored) {}
        // The check is inclusive, so a shot ending at tick 1000 pauses movement from 1000 through
        // 1010, which is 11 ticks.
        if (tNow <= pauseUntil) {
            // Ensure we do not walk during the short pause
            try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            // Only the first and third arguments are zeroed. The current f_82480_ is passed
            // through, so that axis is left unchanged.
            try { host.m_20334_(0.0, host.m_20184_().f_82480_, 0.0); } catch (Throwable ignored) {}
            return;
        }

        // If no LOS for a while, try to step behind cover (concealed path). Skip if AMBUSH
        if (!ambushHold && tm_noLosTicks >= 12) {
            double searchRadius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minBlocking = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            int tmTeamId = 0;
            try { tmTeamId = TeamManager.getTeamId(host.m_20148_()); } catch (Throwable ignored) { tmTeamId = 0; }
            Vec3 cover = null;
            // A positive team id selects the team-aware cover search. Otherwise the plain search
            // is used.
            if (tmTeamId > 0) cover = CoverFinder.findCoverForTeam(host, tmTeamId, host.m_20182_(), target.m_20182_(), searchRadius, minBlocking, samples);
            else cover = CoverFinder.findCover(host, host.m_20182_(), target.m_20182_(), searchRadius, minBlocking, samples);
            if (cover != null) {
                // Add a tiny side-step and alternating bias so we don't freeze in place
                double dx = target.m_20185_() - host.m_20185_();
                double dz = target.m_20189_() - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double side = ang + (tm_strafeRight ? (Math.PI / 2.0) : -(Math.PI / 2.0));
                double strafe = 0.6 + host.m_217043_().m_188500_() * 0.6; // 0.6..1.2 blocks
                // The goal point is pushed sideways, perpendicular to the line toward the target,
                // by 0.6 to 1.2 blocks. The side follows tm_strafeRight.
                Vec3 coverAdj = new Vec3(
                    cover.f_82479_ + Math.cos(side) * strafe,
                    cover.f_82480_,
                    cover.f_82481_ + Math.sin(side) * strafe
                );
                try { NavLimiter.maybeMoveTo(host, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_, 1.1); } catch (Throwable ignored) {}
                // Keep eyes on target if enabled
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yawSpeed = (float) TeamConfig.COMMON.rangedLookYawSpeed.get().doubleValue();
                        float pitchSpeed = (float) TeamConfig.COMMON.rangedLookPitchSpeed.get().doubleValue();
                        host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                    } catch (Throwable ignored) {}
                }
                // Returning here skips range keeping and the later eye-contact block, so looking
                // at the target is handled above without its fallback.
                return;
            }
        }

        // Otherwise, if we have LOS, keep distance around a realistic detection range. Skip if AMBUSH
        if (!ambushHold && hasLos) {
            // tm_strafeTicks advances only on ticks with LOS and no AMBUSH, so moves are planned
            // every 6 such ticks. The side flip below uses the same counter.
            tm_strafeTicks++;
            // Only plan a move every ~6 ticks to avoid constant nav resets (less reactive)
            if (tm_strafeTicks % 6 == 0) {
                // Prefer to hug realistic detection range (slightly less than it), but with a healthy floor
                double desiredRange = 32.0;
                try {
                    if (target instanceof Mob targetMob && host.m_9236_() != null) {
                        desiredRange = SoundAttractHelper.getRealisticStealthDetectionRange(
                            targetMob, host, host.m_9236_(), () -> 32.0);
                    }
                } catch (Throwable ignored) {}

                double dx = target.m_20185_() - host.m_20185_();
                double dz = target.m_20189_() - host.m_20189_();
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Example: desiredRange 32 gives minKeep 28.8. The mob retreats below 25.92,
                // closes in above 30.24, and only side-steps in between. Any desiredRange under
                // about 8.9 is floored to 8.
                double minKeep = Math.max(8.0, desiredRange * 0.9); // allow up to ~10% closer
                boolean movedThisTick = false;

                if (distance < minKeep * 0.90) {
                    // Retreat away from target
                    double ang = Math.atan2(host.m_20189_() - target.m_20189_(), host.m_20185_() - target.m_20185_());
                    double need = Math.min(2.0, (minKeep - distance));
                    // need is capped at 2, so each retreat step is 1.5 to 2.5 blocks away from the
                    // target.
                    double x = host.m_20185_() + Math.cos(ang) * (1.5 + need * 0.5);
                    double z = host.m_20189_() + Math.sin(ang) * (1.5 + need * 0.5);
                    try { NavLimiter.maybeMoveTo(host, x, host.m_20186_(), z, 0.85); } catch (Throwable ignored) {}
                    movedThisTick = true;
                } else if (distance > minKeep * 1.05) {
                    // Drift closer modestly
                    double ang = Math.atan2(dz, dx);
                    double need = Math.min(2.0, (distance - minKeep));
                    // need is capped at 2, so need * 0.5 is at most 1 and each approach step is
                    // always exactly 1 block.
                    double x = host.m_20185_() + Math.cos(ang) * Math.max(1.0, need * 0.5);
                    double z = host.m_20189_() + Math.sin(ang) * Math.max(1.0, need * 0.5);
                    try { NavLimiter.maybeMoveTo(host, x, host.m_20186_(), z, 0.85); } catch (Throwable ignored) {}
                    movedThisTick = true;
                }

                // Only apply mild sideways push occasionally to avoid constant micro-moves
                if (!movedThisTick) {
                    double ang = Math.atan2(dz, dx);
                    double side = ang + (tm_strafeRight ? (Math.PI / 2.0) : -(Math.PI / 2.0));
                    float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
                    float wiggle = 0.8f + host.m_217043_().m_188501_() * 0.4f; // 0.8..1.2
                    double strafe = Math.min(1.5, Math.max(0.5, baseSide * wiggle));
                    double x = host.m_20185_() + Math.cos(side) * strafe;
                    double z = host.m_20189_() + Math.sin(side) * strafe;
                    try { NavLimiter.maybeMoveTo(host, x, host.m_20186_(), z, 0.80); } catch (Throwable ignored) {}
                }
            }
            // Flip strafe side every ~1.8s
            if (tm_strafeTicks % 36 == 0) {
                // 36 counted ticks is about 1.8 s at 20 ticks per second, but only while LOS
                // holds.
                tm_strafeRight = !tm_strafeRight;
            }
        }

        // Always maintain eye contact (look at the target) if enabled
        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yawSpeed = (float) TeamConfig.COMMON.rangedLookYawSpeed.get().doubleValue();
                float pitchSpeed = (float) TeamConfig.COMMON.rangedLookPitchSpeed.get().doubleValue();
                try {
                    // The fallback runs only if this call throws.
                    host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                } catch (Throwable t) {
                    // Fall back to the default look speeds
                    host.m_21563_().m_148051_(target);
                }
            } catch (Throwable ignored) {}
        }
    }
}
