/*
 * Reads PlayerRevive's bleeding state, its bleeding config and its revive call through reflection,
 * so nothing here links to that mod at compile time. Three lazy loaders fill the static fields:
 * loadReflection, loadReviveReflection and ensureConfig. Each loader sets its own tried flag
 * before the lookup, so it runs at most once and a failure is never retried. isPlayerBleeding
 * gates both the mob-target check and tryRevivePlayer. Any reflection error comes back as false or
 * as a default value instead of an exception.
 */
package com.example.teammanagement.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerReviveCompat {
    private PlayerReviveCompat() {}

    /**
     * Once this flag is set, bleedingCap and mIsBleeding stay as they were left, which is null
     * after a failed lookup.
     */
    private static boolean triedLoad = false;

    private static Capability bleedingCap = null;
    private static Method mIsBleeding = null;

    private static boolean triedRevive = false;
    private static Method mRevivePlayer = null;

    private static boolean triedConfig = false;

    /**
     * These defaults hold until ensureConfig reads real values. They also stay whenever the config
     * or one of its fields cannot be read.
     */
    private static boolean cfgDisableMobDamage = true;
    private static int cfgBleedingHealth = 10;
    private static int cfgBleedTime = 1200;

    public static boolean isPresent() {
        return loadReflection();
    }

    public static boolean isPlayerBleeding(Player player) {
        if (player == null) return false;
        if (!loadReflection()) return false;

        try {
            LazyOptional opt = player.getCapability(bleedingCap);
            // A player without the capability is treated as not bleeding.
            if (opt == null || !opt.isPresent()) return false;

            Object inst = opt.orElse(null);
            if (inst == null) return false;

            // Only a Boolean TRUE counts; a null or any other return value gives false.
            return Boolean.TRUE.equals(mIsBleeding.invoke(inst));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * This is true only for a bleeding player while disableMobDamage is set. If the config cannot
     * be read, the default of true means bleeding players are ignored as targets.
     */
    public static boolean shouldIgnoreBleedingPlayerAsMobTarget(Player player) {
        if (!isPlayerBleeding(player)) return false;

        ensureConfig();
        return cfgDisableMobDamage;
    }

    public static int getBleedingHealthConfig() {
        ensureConfig();
        return cfgBleedingHealth;
    }

    public static int getBleedTimeConfig() {
        ensureConfig();
        return cfgBleedTime;
    }

    public static boolean tryRevivePlayer(Player player) {
        if (player == null) return false;
        if (!isPlayerBleeding(player)) return false;

        if (!loadReviveReflection()) return false;

        try {
            // The revive method is invoked as a static method with a null receiver. A result of
            // true only means the call returned without throwing.
            mRevivePlayer.invoke(null, player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void ensureConfig() {
        if (triedConfig) return;
        // The flag is set before reading, so the early returns below leave the defaults in place
        // for good.
        triedConfig = true;

        try {
            Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            Field fCfg = pr.getDeclaredField("CONFIG");
            Object cfg = fCfg.get(null);
            if (cfg == null) return;

            Field fBleeding = cfg.getClass().getDeclaredField("bleeding");
            Object bleeding = fBleeding.get(cfg);
            if (bleeding == null) return;

            // Each field has its own try block, so a missing field falls back only for itself and
            // the others keep the values read.
            try {
                Field fDisableMobDamage = bleeding.getClass().getDeclaredField("disableMobDamage");
                cfgDisableMobDamage = fDisableMobDamage.getBoolean(bleeding);
            } catch (Throwable ignored) {
                cfgDisableMobDamage = true;
            }

            try {
                Field fBleedingHealth = bleeding.getClass().getDeclaredField("bleedingHealth");
                cfgBleedingHealth = fBleedingHealth.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedingHealth = 10;
            }

            try {
                Field fBleedTime = bleeding.getClass().getDeclaredField("bleedTime");
                cfgBleedTime = fBleedTime.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedTime = 1200;
            }
        } catch (Throwable ignored) {
            cfgDisableMobDamage = true;
            cfgBleedingHealth = 10;
            cfgBleedTime = 1200;
        }
    }

    private static boolean loadReflection() {
        if (triedLoad) {
            // On later calls the result is worked out again from the cached members, so it stays
            // false after a failed first load.
            return bleedingCap != null && mIsBleeding != null;
        }
        triedLoad = true;

        try {
            Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            Field fCap = pr.getField("BLEEDING");
            bleedingCap = (Capability) fCap.get(null);
            if (bleedingCap == null) return false;

            Class<?> iBleeding = Class.forName("team.creative.playerrevive.api.IBleeding");
            mIsBleeding = iBleeding.getMethod("isBleeding");
            return true;
        } catch (Throwable ignored) {
            bleedingCap = null;
            mIsBleeding = null;
            return false;
        }
    }

    private static boolean loadReviveReflection() {
        if (triedRevive) {
            return mRevivePlayer != null;
        }
        triedRevive = true;

        try {
            Class<?> srv = Class.forName("team.creative.playerrevive.server.PlayerReviveServer");
            mRevivePlayer = srv.getMethod("revive", Player.class);
            return mRevivePlayer != null;
        } catch (Throwable ignored) {
            mRevivePlayer = null;
            return false;
        }
    }
}
