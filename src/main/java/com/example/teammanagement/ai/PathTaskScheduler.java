/*
 * Rations path searches per level and per tick. Each level key (m_46472_) owns a Budget whose
 * count restarts when m_46467_ returns a value other than the stored tick, and calls return false
 * once the configured maximum is spent.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A per-level, per-tick budget of path searches (max_path_attempts_per_tick; 0 = no limit). */
public final class PathTaskScheduler {
    private PathTaskScheduler() {}

    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int used;
    }

    private static final Map<ResourceKey<Level>, Budget> BUDGETS = new ConcurrentHashMap<>();

    public static boolean tryConsumePathAttempt(Level level) {
        if (level == null) return true;
        int max = TeamConfig.COMMON.maxPathAttemptsPerTick.get();
        if (max <= 0) return true;
        Budget b = BUDGETS.computeIfAbsent(level.m_46472_(), k -> new Budget());
        long now = level.m_46467_();
        // With a maximum of 2, three calls at tick 100 return true, true, false, and the first
        // call at tick 101 starts from zero again.
        if (b.tick != now) {
            b.tick = now;
            b.used = 0;
        }
        if (b.used >= max) return false;
        b.used++;
        return true;
    }
}
