/*
 * Decides whether a living entity is a suppression dummy by checking the SUPPRESSION_DUMMY_TAG tag
 * first and then, for armor stands only, a persistent-data string "SuppressionType" equal to
 * "armor_stand". A legacy match writes the tag back, so later checks succeed on the first branch.
 * Errors are swallowed throughout and reported as false.
 */
package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Team Management: Suppression dummy detection.
 *
 * - scoreboard tag: "tm_suppression_dummy" (preferred)
 * - legacy fallback: ArmorStand persistent data key "SuppressionType" == "armor_stand"
 */
public final class SuppressionDummyUtil {

    public static final String SUPPRESSION_DUMMY_TAG = "tm_suppression_dummy";

    private SuppressionDummyUtil() {}

    public static boolean isSuppressionDummy(LivingEntity e) {
        if (e == null) return false;

        // Preferred
        try {
            if (e.m_19880_().contains(SUPPRESSION_DUMMY_TAG)) return true;
        } catch (Throwable ignored) {
        }

        // Fallback: old-style marking
        try {
            // Entities that are not armor stands and lack the tag return false here, before
            // persistent data is read.
            if (!(e instanceof ArmorStand)) return false;
            CompoundTag pd = e.getPersistentData();
            String st = pd.m_128461_("SuppressionType");
            // Calling equals on the literal means a null or absent value simply fails the match.
            if (!"armor_stand".equals(st)) return false;
            // Also add tag for future tidiness
            try { e.m_20049_(SUPPRESSION_DUMMY_TAG); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markSuppressionDummy(LivingEntity e) {
        if (e == null) return;
        try { e.m_20049_(SUPPRESSION_DUMMY_TAG); } catch (Throwable ignored) {}
    }
}
