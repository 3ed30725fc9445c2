package com.example.teammanagement.mixin;

import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks LookAtPlayerGoal for team mobs, except when the mob has no live target
 * and its team's order is RETREAT.
 */
@Mixin(LookAtPlayerGoal.class)
public class LookAtPlayerGoalGuardMixin {

    @Shadow @Final protected Mob f_25512_;

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void tm_guardCanUse(CallbackInfoReturnable<Boolean> cir) {
        if (f_25512_ == null) return;

        int teamId = TeamManager.getTeamId(f_25512_.m_20148_());
        if (teamId <= 0) return;

        // Mob has a live target: don't run the look goal
        LivingEntity tgt = f_25512_.m_5448_();
        if (tgt != null && tgt.m_6084_()) {
            cir.setReturnValue(false);
            return;
        }

        TeamOrders.Order order = TeamOrders.getOrder(teamId);

        // Only a RETREAT order leaves the goal alone
        if (order != TeamOrders.Order.RETREAT) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
    private void tm_guardCanContinue(CallbackInfoReturnable<Boolean> cir) {
        if (f_25512_ == null) return;

        int teamId = TeamManager.getTeamId(f_25512_.m_20148_());
        if (teamId <= 0) return;

        // Mob has a live target: don't run the look goal
        LivingEntity tgt = f_25512_.m_5448_();
        if (tgt != null && tgt.m_6084_()) {
            cir.setReturnValue(false);
            return;
        }

        TeamOrders.Order order = TeamOrders.getOrder(teamId);

        // Only a RETREAT order leaves the goal alone
        if (order != TeamOrders.Order.RETREAT) {
            cir.setReturnValue(false);
        }
    }
}
