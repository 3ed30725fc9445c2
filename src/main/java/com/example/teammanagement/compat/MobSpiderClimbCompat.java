/*
 * Turns on climbing for a Mob by calling a setClimbing(boolean) method through reflection, but
 * only when the mod list reports "mobspiderclimb" as loaded. isPresent works out the mod check
 * once and reuses it. getSetClimbingMethod looks first on Mob and then on the mob's runtime class.
 * Any failure along the way ends quietly with nothing done.
 */
package com.example.teammanagement.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

public final class MobSpiderClimbCompat {
    /**
     * A null value means the mod check has not run yet; after the first call it holds true or
     * false for good.
     */
    private static volatile Boolean present = null;
    private static volatile Method setClimbingMethod = null;

    private MobSpiderClimbCompat() {}

    public static boolean isPresent() {
        Boolean p = present;
        if (p != null) {
            return p;
        }
        boolean ok;
        try {
            // A null ModList or any thrown error counts as absent, and that false is cached too,
            // so the check never repeats.
            ok = ModList.get() != null && ModList.get().isLoaded("mobspiderclimb");
        } catch (Throwable t) {
            ok = false;
        }
        present = ok;
        return ok;
    }

    private static Method getSetClimbingMethod(Mob mob) {
        Method m = setClimbingMethod;
        if (m != null) {
            return m;
        }
        if (mob == null) {
            return null;
        }
        try {
            m = Mob.class.getMethod("setClimbing", boolean.class);
            m.setAccessible(true);
        } catch (Throwable ignored) {
            try {
                // A method found only on the subclass is returned but not cached, so the lookup
                // runs again on every call for such mobs.
                m = mob.getClass().getMethod("setClimbing", boolean.class);
                m.setAccessible(true);
            } catch (Throwable ignored2) {
                m = null;
            }
        }
        // isAssignableFrom(Mob.class) holds when the declaring class is Mob or one of its
        // supertypes, so the cached method can be invoked on any Mob.
        if (m != null && m.getDeclaringClass().isAssignableFrom(Mob.class)) setClimbingMethod = m;
        return m;
    }

    public static void setClimbing(Mob mob, boolean climbing) {
        if (mob == null) {
            return;
        }
        if (!isPresent()) {
            return;
        }
        Method m = getSetClimbingMethod(mob);
        if (m == null) {
            return;
        }
        try {
            m.invoke(mob, climbing);
        } catch (Throwable ignored) {
        }
    }
}
