package com.example.teammanagement.ai;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Lightweight, reflection-based bridge for optional SoundAttract hooks.
 *
 * Goals:
 * - Keep compile-time dependency optional
 * - Prefer SoundAttract logic when present
 * - Fallback to caller-provided behavior when absent
 */
public class SoundAttractHelper {
    /**
     * Double-checked locking: resolved is volatile and set only after every Method field is
     * assigned, so a thread that reads true also sees those fields.
     */
    private static volatile boolean resolved = false;
    private static Method mCanDetectPlayer = null; // canMobDetectPlayer(Mob, Player)
    private static Method mIsTargetInFov = null;   // isTargetInFov(Mob, Entity, boolean)
    private static Method mGetRealisticStealthDetectionRangeMob = null; // getRealisticStealthDetectionRange(Mob, Mob, Level)
    private static Method mGetRealisticStealthDetectionRangePlayer = null; // getRealisticStealthDetectionRange(Player, Mob, Level)

    /**
     * Lookup runs at most once; a missing class or method leaves its field null for good and is
     * never retried.
     */
    private static void resolveIfNeeded() {
        if (resolved) return;
        synchronized (SoundAttractHelper.class) {
            if (resolved) return;
            try {
                Class<?> cStealth = Class.forName("com.example.soundattract.event.StealthDetectionEvents");
                mCanDetectPlayer = cStealth.getMethod("canMobDetectPlayer", Mob.class, Player.class);
                // Skipped if canMobDetectPlayer is missing, because both lookups share one try
                // block.
                mGetRealisticStealthDetectionRangeMob = cStealth.getMethod("getRealisticStealthDetectionRange", Mob.class, Mob.class, Level.class);
            } catch (Throwable ignored) {}
            // Player-target variant (Player,Mob,Level), resolved independently
            try {
                Class<?> cStealth = Class.forName("com.example.soundattract.event.StealthDetectionEvents");
                mGetRealisticStealthDetectionRangePlayer = cStealth.getMethod("getRealisticStealthDetectionRange", Player.class, Mob.class, Level.class);
            } catch (Throwable ignored) {}
            try {
                Class<?> cFov = Class.forName("com.example.soundattract.event.FovEvents");
                mIsTargetInFov = cFov.getMethod("isTargetInFov", Mob.class, Entity.class, boolean.class);
            } catch (Throwable ignored) {}
            resolved = true;
        }
    }

    /**
     * Resolve whether the mob should be allowed to detect/see the player.
     * If SoundAttract is present, delegate to canMobDetectPlayer(mob, player).
     * Otherwise, fallback to the provided supplier.
     */
    public static boolean canMobDetectPlayer(Mob mob, Player player, Supplier<Boolean> fallback) {
        // Returns false before any lookup, so neither SoundAttract nor the fallback is consulted
        // when either check holds.
        if (player.m_5833_() || player.m_7500_()) return false;
        resolveIfNeeded();
        if (mCanDetectPlayer != null) {
            try {
                Object result = mCanDetectPlayer.invoke(null, mob, player);
                // A null or non-Boolean result, or any exception from the call, falls through to
                // the fallback.
                if (result instanceof Boolean) return (Boolean) result;
            } catch (Throwable ignored) {}
        }
        return fallback.get();
    }

    /**
     * Check if the mob sees the target. If SoundAttract is present, delegate to isTargetInFov.
     * Otherwise, use provided fallback.
     */
    public static boolean isTargetInFov(Mob looker, LivingEntity target, boolean checkObstructions, Supplier<Boolean> fallback) {
        resolveIfNeeded();
        if (mIsTargetInFov != null) {
            try {
                Object result = mIsTargetInFov.invoke(null, looker, target, checkObstructions);
                if (result instanceof Boolean) return (Boolean) result;
            } catch (Throwable ignored) {}
        }
        return fallback.get();
    }

    /**
     * Returns SoundAttract's realistic sneak/invisibility detection range if available; otherwise fallback.
     */
    public static double getRealisticStealthDetectionRange(LivingEntity target, Mob looker, Level level, Supplier<Double> fallback) {
        resolveIfNeeded();
        Method candidate = null;
        Object[] args = null;
        // A target that is neither Player nor Mob always uses the fallback; both overloads take
        // arguments in the same order.
        if (target instanceof Player) {
            if (mGetRealisticStealthDetectionRangePlayer != null) {
                candidate = mGetRealisticStealthDetectionRangePlayer;
                args = new Object[]{ target, looker, level };
            }
        } else if (target instanceof Mob) {
            if (mGetRealisticStealthDetectionRangeMob != null) {
                candidate = mGetRealisticStealthDetectionRangeMob;
                args = new Object[]{ target, looker, level };
            }
        }
        if (candidate != null) {
            try {
                Object result = candidate.invoke(null, args);
                // Only a boxed Double is accepted; anything else uses the fallback.
                if (result instanceof Double) return (Double) result;
            } catch (Throwable ignored) {}
        }
        return fallback.get();
    }

    public static boolean isAvailable() {
        resolveIfNeeded();
        // The stealth-range methods do not count towards availability.
        return mCanDetectPlayer != null || mIsTargetInFov != null;
    }
}
