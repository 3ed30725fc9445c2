package com.example.teammanagement.ai;

import com.example.teammanagement.team.TeamManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;

public class WorldBorderNudgeGoal extends Goal {
    private final Mob mob;
    private final double baseSpeed;

    // Margins for world-border avoidance
    private static final double SAFE_MARGIN = 3.0; // preferred minimum distance from border
    private static final double MAX_SIZE_EPSILON = 1.0; // in blocks, threshold for 'very large' border

    public WorldBorderNudgeGoal(Mob mob, double baseSpeed) {
        this.mob = mob;
        this.baseSpeed = baseSpeed;
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_9236_() == null) return false;
        if (mob.m_9236_().m_5776_()) return false;

        // Only run for team mobs
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        return shouldNudge();
    }

    @Override
    public boolean m_8045_() {
        if (mob == null || mob.m_9236_() == null) return false;
        if (mob.m_9236_().m_5776_()) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        return shouldNudge();
    }

    @Override
    public void m_8037_() {
        if (mob == null || mob.m_9236_() == null) return;
        if (mob.m_9236_().m_5776_()) return;

        // Nudge toward world center via WorldBorderHelper, which also requests climbs when blocked.
        WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, this.baseSpeed);
    }

    private boolean shouldNudge() {
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return false;
        WorldBorder border = serverLevel.m_6857_();
        if (border == null) return false;

        double size = border.m_61959_();
        if (size >= (5.9999968E7 - MAX_SIZE_EPSILON)) return false; // no reasonable border configured

        double x = mob.m_20185_();
        double z = mob.m_20189_();

        boolean inBounds = border.m_156093_(x, z);
        double distToEdge = border.m_61941_(x, z);

        // SHRINK/SAFE logic: nudge only while the world-border is approaching (SHRINKING)
        // or when crossing/hugging the edge (unsafe threshold for nudging).
        double margin = Math.max(1.0, SAFE_MARGIN);
        BorderStatus status = border.m_61954_();

        // If an enemy is visible, don't interrupt combat when we still have room.
        LivingEntity target = null;
        try {
            target = mob.m_5448_();
        } catch (Throwable ignored) {}

        if (target != null && target.m_6084_()) {
            boolean hasLos = false;
            try {
                hasLos = mob.m_21574_().m_148306_(target);
            } catch (Throwable ignored) {}
            if (inBounds && hasLos && distToEdge > margin) {
                return false;
            }
        }

        // If steadily inside safe margin and not shrinking, let mob do its work.
        if (inBounds && distToEdge > margin * 2.0 && status != BorderStatus.SHRINKING) return false;

        return true;
    }
}
