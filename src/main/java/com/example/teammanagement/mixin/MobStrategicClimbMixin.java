package com.example.teammanagement.mixin;

import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.compat.MobSpiderClimbCompat;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of each tick, sets the Mob Spider climbing state of wall-climbing team mobs:
 * they climb only when climbing was requested and they are colliding horizontally.
 */
@Mixin(Mob.class)
public class MobStrategicClimbMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void tm_applyStrategicClimbing(CallbackInfo ci) {
        Mob self = (Mob)(Object)this;
        if (self == null) return;

        if (!MobSpiderClimbCompat.isPresent()) return;

        int teamId;
        try { teamId = TeamManager.getTeamId(self.m_20148_()); } catch (Throwable t) { teamId = 0; }
        if (teamId <= 0) return;

        try {
            if (!(self.m_21573_() instanceof WallClimberNavigation)) return;
        } catch (Throwable t) {
            return;
        }

        // Never climb while downed.
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(self)) {
                MobSpiderClimbCompat.setClimbing(self, false);
                return;
            }
        } catch (Throwable ignored) {}

        // Only used when strategic climbing is enabled
        if (!StrategicClimbManager.isStrategicClimbEnabled()) return;

        // Only applies when a movement goal actually requested climbing for THIS tick.
        boolean requested = StrategicClimbManager.isClimbRequested(self);
        boolean hardStuck = false;
        try { hardStuck = self.f_19862_; } catch (Throwable t) { /* ignore */ }
        boolean allow = requested && hardStuck;

        allow = StrategicClimbManager.applyAntiStall(self, allow);

        // Apply climb state.
        MobSpiderClimbCompat.setClimbing(self, allow);
    }
}
