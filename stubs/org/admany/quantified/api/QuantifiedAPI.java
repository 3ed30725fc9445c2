// Stand-in for Quantified's QuantifiedAPI (the mod cannot be had here): per-mod TTL caches whose loads are counted as tasks, and the statistics of them.
package org.admany.quantified.api;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class QuantifiedAPI {
    private record Entry(Object value, long expiresAtMs) {
    }

    private static final Map<String, ModStatistics> STATS = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> CURRENT_MOD = new ThreadLocal<>();
    private static final Map<String, Map<String, Entry>> CACHES = new ConcurrentHashMap<>();

    private QuantifiedAPI() {
    }

    /** The calling thread works for this mod from now on; its statistics start. */
    public static void register(String modId) {
        STATS.computeIfAbsent(modId, ModStatistics::new);
        CURRENT_MOD.set(modId);
    }

    public static ModStatistics getModStatistics(String modId) {
        return STATS.get(modId);
    }

    private static Map<String, Entry> cache(String name, long maxEntries) {
        ModStatistics stats = STATS.get(CURRENT_MOD.get());
        if (stats == null) throw new IllegalStateException("QuantifiedAPI.register was not called on this thread");
        stats.cacheMaxSize.merge(name, maxEntries, Math::max);
        return CACHES.computeIfAbsent(CURRENT_MOD.get() + "/" + name, k -> new LinkedHashMap<>());
    }

    /** The cached value while it is fresh; otherwise the loader runs (a task) and its value is kept for the ttl. The mod passes false for the last flag: loads run on the calling thread. */
    public static Object getCached(String cacheName, String key, Supplier<?> loader, Duration ttl, long maxEntries, boolean offThread) {
        Map<String, Entry> cache = cache(cacheName, maxEntries);
        ModStatistics stats = STATS.get(CURRENT_MOD.get());
        synchronized (cache) {
            Entry e = cache.get(key);
            if (e != null && (e.expiresAtMs == 0 || e.expiresAtMs > System.currentTimeMillis())) {
                stats.hits++;
                return e.value;
            }
        }
        stats.misses++;
        stats.submitted++;
        Object value;
        try {
            value = loader.get();
        } catch (RuntimeException ex) {
            stats.failed++;
            throw ex;
        }
        stats.completed++;
        if (value != null) putCached(cacheName, key, value, ttl, maxEntries, offThread);
        return value;
    }

    /** Keeps the value for the ttl (none: no expiry); past maxEntries the oldest entries go. */
    public static void putCached(String cacheName, String key, Object value, Duration ttl, long maxEntries, boolean offThread) {
        Map<String, Entry> cache = cache(cacheName, maxEntries);
        long ttlMs = ttl == null ? 0 : ttl.toMillis();
        synchronized (cache) {
            cache.remove(key);
            cache.put(key, new Entry(value, ttlMs > 0 ? System.currentTimeMillis() + ttlMs : 0));
            Iterator<String> oldest = cache.keySet().iterator();
            while (maxEntries > 0 && cache.size() > maxEntries) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    /** What Quantified counts for one mod. */
    public static final class ModStatistics {
        private final String modId;
        long submitted, completed, failed, hits, misses;
        final Map<String, Long> cacheMaxSize = new ConcurrentHashMap<>();

        ModStatistics(String modId) {
            this.modId = modId;
        }

        public long getTotalTasksSubmitted() {
            return submitted;
        }

        public long getTasksCompleted() {
            return completed;
        }

        public long getTasksFailed() {
            return failed;
        }

        /** Loads run on the calling thread: the ones still running. */
        public int getCurrentQueueDepth() {
            return (int) (submitted - completed - failed);
        }

        public double getCacheHitRate() {
            return hits + misses == 0 ? 0.0 : (double) hits / (hits + misses);
        }

        public long getCacheSize() {
            long n = 0;
            for (Map.Entry<String, Map<String, Entry>> c : CACHES.entrySet()) {
                if (c.getKey().startsWith(modId + "/")) n += c.getValue().size();
            }
            return n;
        }

        public long getCacheMaxSize() {
            return cacheMaxSize.values().stream().mapToLong(Long::longValue).sum();
        }
    }
}
