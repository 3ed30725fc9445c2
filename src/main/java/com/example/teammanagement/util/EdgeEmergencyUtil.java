package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Edge Emergency flag storage.
 *
 * This helper stores the Edge Emergency flag using the entity TAG list, while
 * still reading/migrating from the legacy persistent-data key.
 */
public final class EdgeEmergencyUtil {

    public static final String EDGE_EMERGENCY_TAG = "tm_edge_emergency";

    private EdgeEmergencyUtil() {}

    public static boolean hasEmergency(LivingEntity e) {
        if (e == null) return false;

        // New storage: entity tags.
        try {
            if (e.m_19880_().contains(EDGE_EMERGENCY_TAG)) return true;
        } catch (Throwable ignored) {
        }

        // Legacy storage: entity persistent data.
        try {
            CompoundTag pd = e.getPersistentData();
            boolean legacy = pd.m_128471_(EDGE_EMERGENCY_TAG);
            if (!legacy) return false;

            // Migrate + clean legacy.
            try { e.m_20049_(EDGE_EMERGENCY_TAG); } catch (Throwable ignored) {}
            try { pd.m_128473_(EDGE_EMERGENCY_TAG); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markEmergency(LivingEntity e) {
        if (e == null) return;
        try { e.m_20049_(EDGE_EMERGENCY_TAG); } catch (Throwable ignored) {}
        // Cleanup legacy key if it exists.
        try {
            CompoundTag pd = e.getPersistentData();
            pd.m_128473_(EDGE_EMERGENCY_TAG);
        } catch (Throwable ignored) {
        }
    }

    public static void clearEmergency(LivingEntity e) {
        if (e == null) return;
        try { e.m_20137_(EDGE_EMERGENCY_TAG); } catch (Throwable ignored) {}
        // Cleanup legacy key if it exists.
        try {
            CompoundTag pd = e.getPersistentData();
            pd.m_128473_(EDGE_EMERGENCY_TAG);
        } catch (Throwable ignored) {
        }
    }
}
