/*
 * Reads a LivingEntity's shield values from the optional battery_shield mod through reflection
 * only, so the game runs whether or not that mod is installed. The lookups run lazily on first use
 * and are cached in static fields: loadReflection resolves the interface and its getters once, and
 * ensureConfig reads the mod's per-level setting once. getShieldData calls those getters,
 * tierForMax sorts a maximum into a tier using that setting, and colorForTier maps the tier to a
 * packed color.
 */
package com.example.teammanagement.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class BatteryShieldCompat {

    private static final String MOD_ID = "battery_shield";
    // Reflection target
    private static final String IFACE_NAME = "cc.xypp.battery_shield.api.ILivingEntityA";

    private static Class<?> iface;
    private static Method mGetShield;
    private static Method mGetMaxShield;
    private static Method mGetAccumulate;

    /**
     * Each guard flag is set before its attempt runs, so a failed lookup is never retried. A
     * failed load is remembered by iface staying null.
     */
    private static boolean triedLoad = false;
    private static boolean triedConfig = false;
    /**
     * Per-level shield step used by tierForMax. It stays 10 until ensureConfig replaces it with
     * the mod's config value.
     */
    private static int SHIELD_PRE_LEVEL = 10;

    public record ShieldData(float shield, float max, float accumulate) {}

    private BatteryShieldCompat() {}

    /** Returns true if battery_shield's API could be loaded via reflection. */
    public static boolean isPresent() {
        return loadReflection();
    }

    /** Reads shield data from the entity via reflection (no hard compile dependency). */
    public static Optional<ShieldData> getShieldData(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        if (!loadReflection()) return Optional.empty();
        // An entity that does not implement the resolved interface returns empty instead of
        // failing on invoke.
        if (!iface.isInstance(entity)) return Optional.empty();
        try {
            // Results are cast to Number so any numeric return type works. A failed invoke or cast
            // falls into the catch and returns empty.
            float shield = ((Number) mGetShield.invoke(entity)).floatValue();
            float max = ((Number) mGetMaxShield.invoke(entity)).floatValue();
            // Accumulate stays 0 when the optional getter was not found.
            float acc = 0f;
            if (mGetAccumulate != null) {
                acc = ((Number) mGetAccumulate.invoke(entity)).floatValue();
            }
            return Optional.of(new ShieldData(shield, max, acc));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    public enum ShieldTier {
        RAW,      // MaxShield <= 0
        WHITE,    // 0 < MaxShield <= 2*ShieldPreLevel
        BLUE,     // 2*ShieldPreLevel < MaxShield <= 3*ShieldPreLevel
        PURPLE,   // 3*ShieldPreLevel < MaxShield <= 4*ShieldPreLevel
        RED       // MaxShield > 4*ShieldPreLevel
    }

    /**
     * Checks from the highest threshold down, and each bound is exclusive. With a step of 10, a
     * max of 30 is BLUE because it is not above 30, 30.5 is PURPLE, 41 is RED, and 0 or any
     * negative value is RAW.
     */
    public static ShieldTier tierForMax(float maxValue) {
        ensureConfig();
        if (maxValue > SHIELD_PRE_LEVEL * 4.0f) return ShieldTier.RED;
        if (maxValue > SHIELD_PRE_LEVEL * 3.0f) return ShieldTier.PURPLE;
        if (maxValue > SHIELD_PRE_LEVEL * 2.0f) return ShieldTier.BLUE;
        if (maxValue > 0.0f) return ShieldTier.WHITE;
        return ShieldTier.RAW;
    }

    /** Returns packed 0xAARRGGBB color for the given shield tier. */
    public static int colorForTier(ShieldTier tier) {
        return switch (tier) {
            case RED -> 0xFFFF1744;
            case PURPLE -> 0xFFAB47BC;
            case BLUE -> 0xFF2196F3;
            case WHITE -> 0xFFCFD8DC;
            default -> 0xFF4DA3FF; // raw
        };
    }

    private static void ensureConfig() {
        if (triedConfig) return;
        triedConfig = true;
        try {
            Class<?> cfg = Class.forName("cc.xypp.battery_shield.Config");
            Field fPre = cfg.getDeclaredField("shield_pre_level");
            // getInt(null) reads a static int field. A missing class, a missing field or a field
            // that cannot be read lands in the catch and keeps 10.
            SHIELD_PRE_LEVEL = fPre.getInt(null);
        } catch (Throwable ignored) {
            // fallback default
            SHIELD_PRE_LEVEL = 10;
        }
    }

    private static boolean loadReflection() {
        // Later calls return the cached outcome. A non-null iface means the first attempt
        // succeeded.
        if (triedLoad) return iface != null;
        triedLoad = true;
        try {
            iface = Class.forName(IFACE_NAME);
            mGetShield = iface.getMethod("battery_shield$getShield");
            mGetMaxShield = iface.getMethod("battery_shield$getMaxShield");
            try {
                // The accumulate getter is optional, so its absence still leaves the load
                // successful.
                mGetAccumulate = iface.getMethod("battery_shield$getAccumulateShieldPoint");
            } catch (NoSuchMethodException ignored) {
                // optional
                mGetAccumulate = null;
            }
            return true;
        } catch (Throwable t) {
            // Any failure clears every handle, so a partial load never looks present to later
            // calls.
            iface = null;
            mGetShield = null;
            mGetMaxShield = null;
            mGetAccumulate = null;
            return false;
        }
    }
}
