/*
 * Reads Sprintify's config once through reflection. It then scales a speed modifier, and
 * optionally a step-height modifier, on a mob in a straight line with sprintTicks, up to a cap.
 * applyBoost replaces these modifiers each time it is called, and clearBoost removes them. present
 * becomes true only when all three config values were read, and applyBoost does nothing unless it
 * is true.
 */
package com.example.teammanagement.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

public final class SprintifyCompat {
    /**
     * Fixed ids let each call take away the modifier from the previous call before it adds the new
     * one, so repeated boosts replace each other instead of piling up.
     */
    private static final UUID SPEED_UUID = UUID.fromString("12763c6d-3a74-4551-bd5d-fdb2e27ee6ce");
    private static final UUID STEP_UUID = UUID.fromString("0aa15353-26e2-4e85-8042-1fe4c65a8c3c");

    private static boolean triedLoad = false;
    private static boolean present = false;

    /**
     * These defaults are restored whenever the config read fails.
     */
    private static long ticksToMax = 100L;
    private static double maxSpeedMultiplier = 1.0d;
    private static double maxStepHeight = 0.6d;

    private SprintifyCompat() {}

    public static boolean isPresent() {
        if (!triedLoad) {
            loadConfig();
        }
        return present;
    }

    public static void refreshIfNeeded() {
        if (!triedLoad) {
            loadConfig();
        }
    }

    public static void applyBoost(Mob mob, int sprintTicks, boolean applyStep) {
        if (mob == null) {
            return;
        }
        refreshIfNeeded();
        if (!present) {
            return;
        }

        double speedBonus = calcSpeedBonus(sprintTicks);
        // With MULTIPLY_TOTAL, a bonus of 0.5 multiplies the final movement value by 1.5.
        applyModifier(mob, Attributes.f_22279_, SPEED_UUID, "SprintifySpeed", speedBonus, AttributeModifier.Operation.MULTIPLY_TOTAL);

        if (applyStep && hasStepAttribute()) {
            double stepBonus = calcStepBonus(sprintTicks);
            applyModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID, "SprintifyStep", stepBonus, AttributeModifier.Operation.ADDITION);
        } else {
            // When step is not requested, any step modifier left from an earlier boost is removed.
            removeModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
        }
    }

    public static void clearBoost(Mob mob) {
        if (mob == null) {
            return;
        }
        // This does not check present, so it clears modifiers even when the config never loaded.
        removeModifier(mob, Attributes.f_22279_, SPEED_UUID);
        if (hasStepAttribute()) {
            removeModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
        }
    }

    private static void loadConfig() {
        // Setting the flag first means loadConfig runs only once, even after a failure, so
        // refreshIfNeeded never reloads.
        triedLoad = true;
        present = false;
        try {
            Class<?> cfg = Class.forName("net.mrqx.sprintify.SprintifyConfig");
            Field fTicks = cfg.getDeclaredField("TICKS_TO_MAX_SPEED");
            Field fSpeed = cfg.getDeclaredField("MAX_SPEED_MULTIPLIER");
            Field fStep = cfg.getDeclaredField("MAX_STEP_HEIGHT_ADDITION");

            Object ticksVal = fTicks.get(null);
            Object speedVal = fSpeed.get(null);
            Object stepVal = fStep.get(null);

            // Each config value is read through its get() method
            Method mGet = ticksVal.getClass().getMethod("get");
            // A value that is not a Number throws here, and the catch below then resets all three
            // values and present.
            ticksToMax = ((Number) mGet.invoke(ticksVal)).longValue();
            maxSpeedMultiplier = ((Number) (speedVal.getClass().getMethod("get").invoke(speedVal))).doubleValue();
            maxStepHeight = ((Number) (stepVal.getClass().getMethod("get").invoke(stepVal))).doubleValue();
            present = true;
        } catch (Throwable ignored) {
            present = false;
            ticksToMax = 100L;
            maxSpeedMultiplier = 1.0d;
            maxStepHeight = 0.6d;
        }
    }

    private static double calcSpeedBonus(int sprintTicks) {
        // A zero or negative tick count gives no bonus and avoids dividing by zero.
        if (ticksToMax <= 0L) {
            return 0.0d;
        }
        // For example, with ticksToMax 100, 50 ticks gives t = 0.5, so the bonus is half of
        // maxSpeedMultiplier. From 100 ticks on, t is capped at 1. A negative sprintTicks gives a
        // negative bonus, and applyModifier then adds nothing.
        double t = Math.min(1.0d, (double) sprintTicks / (double) ticksToMax);
        return maxSpeedMultiplier * t;
    }

    private static double calcStepBonus(int sprintTicks) {
        if (ticksToMax <= 0L) {
            return 0.0d;
        }
        double t = Math.min(1.0d, (double) sprintTicks / (double) ticksToMax);
        return maxStepHeight * t;
    }

    private static void applyModifier(Mob mob, Attribute attribute, UUID id, String name, double value, AttributeModifier.Operation op) {
        AttributeInstance inst = mob.m_21051_(attribute);
        if (inst == null) {
            return;
        }
        // m_22120_ is called with the id on every path before m_22118_ gets a new modifier with
        // that same id. For a value of zero or less, only the first call runs.
        inst.m_22120_(id);
        if (value > 0.0d) {
            inst.m_22118_(new AttributeModifier(id, name, value, op));
        }
    }

    private static void removeModifier(Mob mob, Attribute attribute, UUID id) {
        AttributeInstance inst = mob.m_21051_(attribute);
        if (inst != null) {
            inst.m_22120_(id);
        }
    }

    private static boolean hasStepAttribute() {
        try {
            // A thrown error is treated as the attribute being absent.
            return ForgeMod.STEP_HEIGHT_ADDITION.isPresent();
        } catch (Throwable t) {
            return false;
        }
    }
}
