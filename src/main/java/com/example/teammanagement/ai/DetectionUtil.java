package com.example.teammanagement.ai;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Centralized detection/visibility checks.
 */
public final class DetectionUtil {

    private DetectionUtil() {}

    /**
     * Distance cap (blocks) used by the fallback player detection check.
     */
    private static final double RUNTIME_PLAYER_RANGE = 48.0D;

    /**
     * Can this mob detect this player (stealth rules, with a LOS + distance fallback)?
     */
    public static boolean canDetectPlayer(Mob owner, Player player) {
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return false;
        } catch (Throwable ignored) {
        }

        // Creative/spectator are effectively "invisible".
        if (player.m_5833_() || player.m_7500_()) return false;

        return SoundAttractHelper.canMobDetectPlayer(owner, player, () -> {
            // Line-of-sight (vanilla)
            try {
                if (!owner.m_142582_(player)) return false;
            } catch (Throwable ignored) {
            }
            // Runtime distance fallback
            try {
                double d = owner.m_20270_(player);
                return d <= RUNTIME_PLAYER_RANGE;
            } catch (Throwable ignored) {
                return false;
            }
        });
    }

    /**
     * Can this mob detect this other mob (range rules only)?
     * <p>
     * LOS is NOT required here; if you want strict LOS, call this and then check isSeenBy(..).
     */
    public static boolean canDetectMob(Mob owner, Mob target) {
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return false;
        } catch (Throwable ignored) {
        }
        try {
            if (owner.m_9236_() == null) return false;
            double range = SoundAttractHelper.getRealisticStealthDetectionRange(target, owner, owner.m_9236_(), () -> 0D);
            if (range <= 0) return false;
            double dist = owner.m_20270_(target);
            return dist <= range;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns an effective detection range (blocks) for target types we support.
     * <p>
     * - For Player targets, this uses the stealth-aware range from SoundAttractHelper.
     * - For Mob targets, this uses the same stealth-aware range helper.
     * <p>
     * Callers must ALSO enforce FOV/LOS where appropriate (vision-based acquisition).
     * A return value of 0 means "do not treat as a visible/targetable vision detection".
     */
    public static double getDetectionRange(Mob owner, LivingEntity target) {
        if (owner == null || target == null) return 0D;
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return 0D;
        } catch (Throwable ignored) {
        }
        try {
            if (target instanceof Player pl) {
                double computed = SoundAttractHelper.getRealisticStealthDetectionRange(pl, owner, owner.m_9236_(), () -> 0D);
                if (computed <= 0D) return 0D;
                // Minimum range for player targets.
                return Math.max(8D, computed);
            }
            if (target instanceof Mob mobTarget) {
                if (owner.m_9236_() == null) return 0D;
                double range = SoundAttractHelper.getRealisticStealthDetectionRange(mobTarget, owner, owner.m_9236_(), () -> 0D);
                // Always return a conservative minimum so callers can use "dist <= range" without null checks.
                return Math.max(6D, range);
            }
        } catch (Throwable ignored) {
        }
        return 0D;
    }

    /**
     * FOV-only check (no distance/LOS).
     */
    public static boolean isTargetInFov(Mob owner, LivingEntity target) {
        if (isSuppressionTarget(target, owner)) return true;
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return true;
        } catch (Throwable ignored) {
        }
        // Use SoundAttractHelper's FOV implementation with an inline cosine check as fallback.
        // Keep exceptions from silently changing true->false.
        return SoundAttractHelper.isTargetInFov(owner, target, true, () -> {
            try {
                Vec3 look = owner.m_20252_(1F);
                Vec3 to = target.m_20299_(1F).m_82546_(owner.m_20299_(1F));
                if (to.m_82556_() <= 1.0E-6D) return true;
                look = look.m_82541_();
                to = to.m_82541_();
                double dot = look.m_82526_(to);
                // Within ~78 degrees of the look direction (dot 0.2 == cos(~78deg))
                return dot > 0.2D;
            } catch (Throwable ignored) {
                return true;
            }
        });
    }

    /**
     * Unified acquisition gate:
     * - Players: detectable AND FOV AND LOS.
     * - Mobs: detectable AND FOV AND LOS.
     * - Other living: FOV AND LOS.
     */
    public static boolean isSeenBy(Mob owner, LivingEntity attacker) {
        if (isSuppressionTarget(attacker, owner)) return true;
        if (attacker instanceof Player pl) {
            if (!canDetectPlayer(owner, pl)) return false;
            boolean fov = isTargetInFov(owner, attacker);
            boolean los = owner.m_142582_(attacker);
            return fov && los;
        }
        if (attacker instanceof Mob mobTarget) {
            if (!canDetectMob(owner, mobTarget)) return false;
            boolean fov = isTargetInFov(owner, attacker);
            boolean los = owner.m_142582_(attacker);
            return fov && los;
        }
        boolean fov = isTargetInFov(owner, attacker);
        boolean los = owner.m_142582_(attacker);
        return fov && los;
    }

    private static boolean isSuppressionTarget(LivingEntity entity, Mob owner) {
        if (entity == null || owner == null) return false;
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) return true;
        // Entities registered under the owner's encoded team id -(team + 1) count as suppression targets.
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        int sourceTeam = TeamManager.getTeamId(owner.m_20148_());
        return sourceTeam > 0 && targetTeam == -(sourceTeam + 1);
    }
}
