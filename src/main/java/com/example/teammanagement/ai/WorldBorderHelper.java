package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * World-border safety steering.
 *
 * Mobs that are outside, near the edge of, or inside a shrinking border are moved a step
 * toward a per-mob random point around the border center.
 */
public final class WorldBorderHelper {
    /** Default distance to keep from the border edge. */
    private static final double DEFAULT_SAFE_MARGIN = 3.0;

    // Epsilon to consider world size 'unlimited' (huge values like the vanilla max)
    private static final double MAX_SIZE_EPSILON = 1.0; // in blocks

    private WorldBorderHelper() {}

    public static boolean maybeNudgeTowardWorldCenter(Mob mob, double baseSpeed) {
        return maybeNudgeTowardWorldCenter(mob, baseSpeed, DEFAULT_SAFE_MARGIN);
    }

    public static boolean maybeNudgeTowardWorldCenter(Mob mob, double baseSpeed, double safeMargin) {
        if (mob == null) return false;
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) return false;
        if (!(level instanceof ServerLevel serverLevel)) return false;

        WorldBorder border = serverLevel.m_6857_();
        if (border == null) return false;

        double size = border.m_61959_();
        // Ignore extremely large (default huge) borders - these will be effectively 'no border'.
        if (size >= (5.9999968E7 - MAX_SIZE_EPSILON)) return false;

        double x = mob.m_20185_();
        double z = mob.m_20189_();

        boolean inBounds = border.m_156093_(x, z);
        double distToEdge = border.m_61941_(x, z);

        double safeTargetMargin = Math.max(1.0, safeMargin);
        try {
            // Scale-down margins for very small borders so we don't push safe targets too close.
            double adaptive = size * 0.20;
            if (adaptive > 1.0) {
                safeTargetMargin = Math.max(1.0, Math.min(safeTargetMargin, adaptive));
            }
        } catch (Throwable ignored) {
        }

        BorderStatus status = border.m_61954_();

        // If we're well within the safe area and not during shrink, nothing to do.
        if (inBounds && distToEdge > safeTargetMargin * 2.0 && status != BorderStatus.SHRINKING) {
            return false;
        }

        // --- Safe land selection (randomized) ---
        // Steer toward deterministic random point near world center.
        double cx = border.m_6347_();
        double cz = border.m_6345_();

        double targetX = cx;
        double targetZ = cz;
        try {
            double safeAreaRadius = Math.max(1.0, border.m_61959_() * 0.5 - safeTargetMargin);
            if (safeAreaRadius < 1.0) {
                safeAreaRadius = 1.0;
            }

            UUID id = mob.m_20148_();
            long mix = id.getMostSignificantBits() ^ id.getLeastSignificantBits()
                    ^ Double.doubleToLongBits(cx) ^ Double.doubleToLongBits(cz);
            Random r = new Random(mix);

            double angle = r.nextDouble() * (Math.PI * 2.0);
            double radius = Math.sqrt(r.nextDouble()) * safeAreaRadius;

            targetX = cx + Math.cos(angle) * radius;
            targetZ = cz + Math.sin(angle) * radius;
        } catch (Throwable ignored) {
            targetX = cx;
            targetZ = cz;
        }

        // Steer toward the chosen point.
        double dx = targetX - x;
        double dz = targetZ - z;

        // Normalize horizontally
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return false; // already at the target point

        // Adaptive step: base step shrinks inside the safe band, then escalates when hugging the edge.
        double step;
        if (inBounds && distToEdge > 0.5) {
            if (distToEdge < safeTargetMargin) {
                // Within the safe band: gentle steer toward center
                step = Math.max(3.0, (safeTargetMargin - distToEdge) * 0.75 + 3.0);
                step = Math.min(12.0, step);
            } else {
                // Comfortable distance from edge: steer more gradually
                if (status == BorderStatus.SHRINKING) {
                    step = Math.max(3.0, len * 0.25);
                    step = Math.min(12.0, step);
                } else {
                    step = Math.max(3.0, len * 0.15);
                    step = Math.min(8.0, step);
                }
            }
        } else {
            // Crossing or very close to edge: urgent steering
            step = Math.max(4.0, len * 0.5);
            step = Math.min(16.0, step);
        }

        double tx = x + (dx / len) * step;
        double tz = z + (dz / len) * step;

        // Hard clamp to remain within safe bounds
        double minX = border.m_61955_() + safeTargetMargin;
        double maxX = border.m_61957_() - safeTargetMargin;
        double minZ = border.m_61956_() + safeTargetMargin;
        double maxZ = border.m_61958_() - safeTargetMargin;

        // If margins overlap because the border is tiny, collapse safely to the border center.
        if (minX > maxX) {
            double mid = (minX + maxX) * 0.5;
            minX = mid;
            maxX = mid;
        }
        if (minZ > maxZ) {
            double mid = (minZ + maxZ) * 0.5;
            minZ = mid;
            maxZ = mid;
        }

        if (tx < minX) tx = minX;
        if (tx > maxX) tx = maxX;
        if (tz < minZ) tz = minZ;
        if (tz > maxZ) tz = maxZ;

        Vec3 dest = new Vec3(tx, mob.m_20186_(), tz);

        // Apply configurable speed multiplier for border-run behavior
        double mul;
        try {
            mul = TeamConfig.COMMON.borderRunSpeedMultiplier.get();
        } catch (Throwable t) {
            mul = 1.0;
        }
        if (mul < 0.1) mul = 0.1;
        double effectiveSpeed = baseSpeed * mul;

        // If border steering is blocked by terrain, allow strategic climbing to resolve.
        try {
            if (mob.f_19862_) {
                StrategicClimbManager.maybeRequestClimbForMove(mob, dest, 10);
            }
        } catch (Throwable ignored) {
        }

        return NavLimiter.maybeMoveTo(mob, dest.f_82479_, dest.f_82480_, dest.f_82481_, effectiveSpeed);
    }
}
