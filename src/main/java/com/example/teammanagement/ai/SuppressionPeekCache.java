/*
 * Caches, per mob UUID, the peekUntil long kept in the mob's persistent data under
 * TM_SuppressPeekUntil, so get reads that data at most once per 20 ticks. set overwrites the
 * cached copy only, and clear empties the shared static map.
 */
package com.example.teammanagement.ai;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;

/**
 * Small global cache for suppression peek state to avoid per-goal per-tick persistentData reads.
 */
public final class SuppressionPeekCache {
    private SuppressionPeekCache() {}

    private static final class Entry {
        long peekUntil;
        /**
         * A value of 0 forces the next get to re-read persistent data.
         */
        long nextRefreshTick;
    }

    /**
     * Entries are removed only by clear.
     */
    private static final ConcurrentHashMap<UUID, Entry> CACHE = new ConcurrentHashMap<>();

    private static final long REFRESH_INTERVAL_TICKS = 20L;

    public static void clear() {
        CACHE.clear();
    }

    public static void set(Mob mob, long peekUntil) {
        if (mob == null) return;
        long now = 0L;
        try {
            now = (mob.m_9236_() == null) ? 0L : mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            now = 0L;
        }
        UUID id = mob.m_20148_();
        Entry e = CACHE.get(id);
        if (e == null) {
            e = new Entry();
            CACHE.put(id, e);
        }
        e.peekUntil = peekUntil;
        // Persistent data is not written here, so a later refresh in get replaces this value with
        // the stored one.
        e.nextRefreshTick = (now <= 0L) ? 0L : (now + REFRESH_INTERVAL_TICKS);
    }

    public static long get(Mob mob) {
        if (mob == null) return 0L;
        long now = 0L;
        try {
            now = (mob.m_9236_() == null) ? 0L : mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            now = 0L;
        }
        UUID id = mob.m_20148_();
        Entry e = CACHE.get(id);

        // Refresh from persistent data if needed
        if (e == null || now <= 0L || now >= e.nextRefreshTick) {
            long peekUntil = 0L;
            try {
                peekUntil = mob.getPersistentData().m_128454_("TM_SuppressPeekUntil");
            } catch (Throwable ignored) {
                peekUntil = 0L;
            }
            if (e == null) {
                e = new Entry();
                CACHE.put(id, e);
            }
            e.peekUntil = peekUntil;
            e.nextRefreshTick = (now <= 0L) ? 0L : (now + REFRESH_INTERVAL_TICKS);
        }

        return e.peekUntil;
    }
}
