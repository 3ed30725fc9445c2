package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Centralised evaluation of whether an entity should be considered "off-screen" (ie, not remotely
 * near any online player) for the purposes of skipping expensive AI evaluation.
 */
public final class OffscreenAiUtil {

    private OffscreenAiUtil() {}

    private static boolean isCurtainFakePlayer(ServerPlayer sp) {
        if (sp == null) return false;
        try {
            // By class name to avoid hard dependency on soft mods
            return "dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake".equals(sp.getClass().getName());
        } catch (Throwable ignored) {}
        return false;
    }

    private static final class CacheEntry {
        long tick;
        boolean offscreen;
    }

    // Per-entity cache to avoid re-computing multiple times per game tick
    private static final ConcurrentHashMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

    /**
     * Returns {@code true} when no real players are within range of the mob.
     *
     * <p>The range is the server view distance in blocks plus a configurable margin. When a player
     * is close, the method returns {@code false}.
     */
    public static boolean isOffscreen(Mob mob) {
        if (mob == null) return false;
        if (mob.m_9236_() instanceof ServerLevel sl) {
            if (!isEnabled()) return false;
            MinecraftServer server = sl.m_7654_();
            if (server == null) return false;
            long now = server.m_129921_();
            UUID id = mob.m_20148_();
            CacheEntry ce = CACHE.get(id);
            if (ce != null && ce.tick == now) return ce.offscreen;
            boolean off = computeOffscreen(sl, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
            if (ce == null) {
                ce = new CacheEntry();
                CACHE.put(id, ce);
            }
            ce.tick = now;
            ce.offscreen = off;
            return off;
        }
        return false;
    }

    /** Returns {@code true} when off-screen mobs should use vanilla targeting. */
    public static boolean shouldUseVanillaTargeting(Mob mob) {
        return isOffscreen(mob);
    }

    /** Returns {@code true} when off-screen mobs should skip leader/new tactics. */
    public static boolean shouldDisableCombatTactics(Mob mob) {
        return isOffscreen(mob);
    }

    /** Returns {@code true} when off-screen mobs should skip directive-driven goals. */
    public static boolean shouldDisableDirectiveGoals(Mob mob) {
        return isOffscreen(mob);
    }

    /** Clear cached state (call on reload or periodically if desired). */
    public static void clear() {
        CACHE.clear();
    }

    private static boolean isEnabled() {
        try {
            return TeamConfig.COMMON.offscreenOptimizationEnabled.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean computeOffscreen(ServerLevel level, double x, double y, double z) {
        if (level == null) return false;
        MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        int viewDistanceChunks = 10;
        try {
            viewDistanceChunks = server.m_6846_().m_11312_();
        } catch (Throwable ignored) {
        }
        int marginBlocks = 16;
        try {
            marginBlocks = Math.max(0, TeamConfig.COMMON.offscreenOptimizationMarginBlocks.get());
        } catch (Throwable ignored) {
        }
        double range = Math.max(2, viewDistanceChunks) * 16 + marginBlocks;
        double rangeSqr = range * range;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null) continue;
            if (sp instanceof FakePlayer) continue;
            if (isCurtainFakePlayer(sp)) continue;
            if (sp.m_9236_() != level) continue;
            double dx = sp.m_20185_() - x;
            double dy = sp.m_20186_() - y;
            double dz = sp.m_20189_() - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= rangeSqr) return false;
        }
        return true;
    }
}
