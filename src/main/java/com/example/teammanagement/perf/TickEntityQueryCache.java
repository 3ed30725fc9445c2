/*
 * Memoizes living-entity lookups within one server tick by snapping each query to a grid cell.
 * Queries that share a dimension, a cell, a cell size and a rounded radius in the same tick get
 * the same list back. The map is cleared when the tick number changes (via beginTick) and when it
 * reaches maxEntries. All state is static and kept in a plain HashMap with no locking.
 */
package com.example.teammanagement.perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TickEntityQueryCache {
    private TickEntityQueryCache() {}

    /**
     * Identifies a query by dimension, cell coordinates, cell size and rounded radius, so queries
     * of different sizes never share a result.
     */
    private static final class Key {
        private final ResourceKey<Level> dim;
        private final int cx;
        private final int cy;
        private final int cz;
        private final int cell;
        private final int r;

        private Key(ResourceKey<Level> dim, int cx, int cy, int cz, int cell, int r) {
            this.dim = dim;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.cell = cell;
            this.r = r;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return cx == k.cx
                    && cy == k.cy
                    && cz == k.cz
                    && cell == k.cell
                    && r == k.r
                    && dim.equals(k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + cx;
            h = 31 * h + cy;
            h = 31 * h + cz;
            h = 31 * h + cell;
            h = 31 * h + r;
            return h;
        }
    }

    /**
     * Starts at Long.MIN_VALUE so the first real tick always clears the map.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static final HashMap<Key, List<LivingEntity>> livingByCell = new HashMap<>();

    public static void beginTick(long tick) {
        if (tick != lastTick) {
            lastTick = tick;
            livingByCell.clear();
        }
    }

    public static List<LivingEntity> getLiving(ServerLevel level, Vec3 center, double radius, int cellSize, int maxEntries) {
        if (level == null || center == null) return List.of();

        // Stays 0 when the server is unavailable or the call throws; beginTick is then skipped and
        // entries from earlier ticks remain.
        long tick = 0L;
        try {
            if (level.m_7654_() != null) {
                tick = level.m_7654_().m_129921_();
            }
        } catch (Throwable ignored) {
            tick = 0L;
        }
        if (tick > 0L) {
            beginTick(tick);
        }

        int cell = Math.max(1, cellSize);
        // The radius is rounded up with a minimum of 1: 2.3 becomes 3, and 0.5 becomes 1.
        int r = (int) Math.ceil(Math.max(1.0, radius));

        // Uses floor rather than a plain cast so negative coordinates land in the right cell: x =
        // -1 with cell 16 gives -1, not 0.
        int cx = (int) Math.floor(center.f_82479_ / cell);
        int cy = (int) Math.floor(center.f_82480_ / cell);
        int cz = (int) Math.floor(center.f_82481_ / cell);

        Key key = new Key(level.m_46472_(), cx, cy, cz, cell, r);
        List<LivingEntity> cached = livingByCell.get(key);
        if (cached != null) {
            // Callers receive the same list object, so changing it affects every later caller in
            // that tick.
            return cached;
        }

        // When full, the whole map is cleared rather than a single entry evicted; a maxEntries of
        // 0 or less means no limit.
        if (maxEntries > 0 && livingByCell.size() >= maxEntries) {
            livingByCell.clear();
        }

        // The box covers the whole cell widened by r on each side: with cell 16, cx 2 and r 3, X
        // runs from 29 to 51.
        double baseX = (double) cx * cell;
        double baseY = (double) cy * cell;
        double baseZ = (double) cz * cell;

        AABB query = new AABB(
                baseX - r,
                baseY - r,
                baseZ - r,
                baseX + cell + r,
                baseY + cell + r,
                baseZ + cell + r
        );

        List<LivingEntity> result;
        try {
            result = level.m_6443_(LivingEntity.class, query, e -> e != null && e.m_6084_());
        } catch (Throwable t) {
            // A failed lookup is cached as an empty list for the rest of the tick.
            result = new ArrayList<>();
        }

        livingByCell.put(key, result);
        return result;
    }
}
