package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to RangedAttackGoal to force it to recognize suppression targets.
 */
@Mixin(RangedAttackGoal.class)
public class RangedAttackGoalMixin {
    
    /**
     * Shared by every goal instance, so the banner is logged at most once per run, by whichever
     * hook fires first. The flag flips even when debug is off, so turning debug on later never
     * logs it.
     */
    private static boolean mixinLogged = false;

    /**
     * Inject into canContinueToUse() to keep the goal's sight time up for suppression targets.
     */
    @Inject(method = "canContinueToUse", at = @At("HEAD"), require = 0)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        forceRangedAttackForSuppressionTarget();
    }

    /**
     * Inject into tick() to keep the goal's sight time up for suppression targets.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onTickStart(CallbackInfo ci) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        forceRangedAttackForSuppressionTarget();
    }

    /**
     * Check if target is a suppression target for this mob: a suppression dummy,
     * or an entity whose team id is -(N + 1) where N is the mob's team id.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob host) {
        if (entity == null || host == null) return false;
        
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(host.m_20148_());
        // Only positive team ids have suppression targets. For example, a mob on team 3 treats an
        // entity on team -4 as its target.
        return mobTeam > 0 && entityTeam == -(mobTeam + 1);
    }

    /**
     * Force the RangedAttackGoal to attempt firing by keeping it "aware" of the target.
     * Uses reflection to set seeTime high enough to attempt attack shots.
     */
    private void forceRangedAttackForSuppressionTarget() {
        Mob host = findHostMob();
        if (host == null) return;

        LivingEntity currentTarget = host.m_5448_();
        if (currentTarget == null || !isSuppressionTarget(currentTarget, host)) {
            return; // Not a suppression target, skip
        }

        // Only suppress fire while ORDER==SUPPRESSION
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            if (order != TeamOrders.Order.SUPPRESSION) return;
        } catch (Throwable ignored) {}

        try {
            // Find and modify seeTime so the mob attempts to attack even if LoS checks are weird
            Integer oldSeeTime = null;
            Field fSee = null;
            
            // Search for seeTime field in this class and parents
            Class<?> c = this.getClass();
            // Stops at the first class, walking up from the most derived, that declares any of the
            // three names. Within a class the names are tried in the order listed.
            while (c != null && fSee == null) {
                try { 
                    fSee = c.getDeclaredField("seeTime"); 
                } catch (Throwable ignored) {}
                if (fSee == null) {
                    try { 
                        fSee = c.getDeclaredField("seeTimeTicks"); 
                    } catch (Throwable ignored) {}
                }
                if (fSee == null) try { fSee = c.getDeclaredField("f_25762_"); } catch (Throwable ignored) {} // seeTime at run time
                if (fSee == null) {
                    c = c.getSuperclass();
                }
            }
            
            if (fSee != null) {
                fSee.setAccessible(true);
                try { 
                    // If this read fails, oldSeeTime stays null and the log shows "?", but the
                    // write below still runs.
                    oldSeeTime = (Integer) fSee.get(this); 
                } catch (Throwable ignored) {}
                // Both hooks run this, so the value is put back to 20 on every call while the
                // target and order hold.
                fSee.set(this, 20); // Force high "sight" time so attacks happen
            }

            // Debug logging
            if (TeamConfig.COMMON.debug.get() && host.f_19797_ % 40 == 0) { // every 2 sec
                TeamManagementMod.LOGGER.info("[SuppressionFix] RANGED: {} targeting {} - seeTime: {} -> {}",
                        host.m_7755_().getString(),
                        currentTarget.m_7755_().getString(),
                        oldSeeTime != null ? oldSeeTime : "?",
                        20);
            }
        } catch (Throwable e) {
            // Silent failure - don't crash the mixin
        }
    }

    /**
     * Utility for finding the mob instance inside goal/navigation objects.
     */
    private Mob findHostMob() {
        try {
            // Walk declared fields and return first Mob we find
            Class<?> c = this.getClass();
            // Returns the first non-null Mob-typed field, in declared order, from the most derived
            // class upward. Any reflection failure, or no such field, gives null and the caller
            // does nothing.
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
