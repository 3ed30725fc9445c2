package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.sensing.Sensing;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to Sensing.hasLineOfSight() to force LoS=true for suppression targets.
 */
@Mixin(Sensing.class)
public class EntitySensingMixin {
    @Shadow @Final
    private Mob f_26784_;
    
    private static boolean mixinLogged = false;

    /**
     * Log once, on the first tick, that the mixin is active (debug only).
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onTick(CallbackInfo ci) {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[EntitySensingMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
    }

    /**
     * Force hasLineOfSight() to return true for suppression targets.
     * This makes ranged mobs "see" the suppression target.
     */
    @Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true, require = 0)
    private void onHasLineOfSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (target instanceof LivingEntity living) {
            if (isSuppressionTarget(living)) {
                cir.setReturnValue(true);
                if (f_26784_.f_19797_ % 40 == 0) {
                    TeamManagementMod.LOGGER.debug("[EntitySensingMixin] Forcing LoS=true for {} -> suppression target {}",
                            f_26784_.m_7755_().getString(), living.m_7755_().getString());
                }
            }
        }
    }

    /**
     * Check if a target entity is a suppression target for this mob.
     * Returns true for a suppression dummy, or for an entity whose team id is
     * -(N + 1) where N is this mob's team id.
     */
    private boolean isSuppressionTarget(LivingEntity entity) {
        if (entity == null || f_26784_ == null) return false;
        
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        int sourceTeam = TeamManager.getTeamId(f_26784_.m_20148_());
        return sourceTeam > 0 && targetTeam == -(sourceTeam + 1);
    }
}
