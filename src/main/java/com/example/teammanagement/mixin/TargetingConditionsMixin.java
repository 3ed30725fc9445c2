package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * TargetingConditions Mixin - Allows entities to target suppression targets.
 * 
 * For suppression targets the targeting test is short-circuited to true,
 * while normal targeting rules stay intact for all other entities.
 */
@Mixin(TargetingConditions.class)
public class TargetingConditionsMixin {
    private static boolean mixinLogged = false;

    /**
     * Check if the target entity is valid for attacking by the source entity.
     * We intercept BEFORE the original method runs to allow suppression targets
     * to bypass all visibility and ally checks.
     */
    @Inject(
        method = "test",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void onTest(LivingEntity source, LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // Log that the mixin has loaded successfully
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[TargetingConditionsMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        
        // Check if target is a suppression dummy (old system)
        int targetTeamId = TeamManager.getTeamId(target.m_20148_());
        if (targetTeamId == Integer.MIN_VALUE) {
            // Allow targeting suppression targets (old system)
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[TargetingMixin] Allowing targeting of suppression target (old system): {}", 
                    target.m_7755_().getString());
            }
            cir.setReturnValue(true);
            return;
        }
        
        // Check if target is a suppression armor stand (new system); the source may be absent
        int sourceTeamId = source != null ? TeamManager.getTeamId(source.m_20148_()) : 0;
        if (sourceTeamId != 0 && targetTeamId == -(sourceTeamId + 1)) {
            // This is a suppression armor stand from our team - allow targeting
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[TargetingMixin] Allowing targeting of suppression armor stand: source={}, sourceTeam={}, targetTeam={} ", 
                    source.m_7755_().getString(), sourceTeamId, targetTeamId);
            }
            cir.setReturnValue(true);
            return;
        }
        
        // Not a suppression target - let normal targeting proceed
    }
}
