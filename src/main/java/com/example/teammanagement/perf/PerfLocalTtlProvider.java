/*
 * Keeps in-process caches, one per cache name, created on first use and holding values with an
 * optional expiry time and an optional size cap. cacheGet returns a live entry or calls the loader
 * and stores any non-null result, while cachePut stores a value directly. After each load or
 * store, maybePrune uses an operation count, the time since the last prune and the map size to
 * decide when to sweep expired entries and trim the map to maxEntries.
 */
package com.example.teammanagement.perf;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

final class PerfLocalTtlProvider implements PerfProvider {
    /**
     * An expiresAtMs of zero or less means the entry never expires.
     */
    private static final class Entry {
        final Object value;
        final long expiresAtMs;

        Entry(Object value, long expiresAtMs) {
            this.value = value;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private static final class Cache {
        final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<>();
        /**
         * Throttle state read and reset by maybePrune, shared by all callers of one cache.
         */
        volatile long lastPruneMs = 0L;
        volatile int opsSincePrune = 0;

        void prune(long nowMs, int maxEntries) {
            Iterator<Map.Entry<String, Entry>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Entry> e = it.next();
                Entry v = e.getValue();
                if (v == null || (v.expiresAtMs > 0 && v.expiresAtMs <= nowMs)) {
                    it.remove();
                }
            }
            // The expiry sweep always runs; size trimming runs only with a positive cap.
            if (maxEntries <= 0) return;
            int extra = map.size() - maxEntries;
            if (extra <= 0) return;

            int removed = 0;
            // Drops the first extra keys in the map's iteration order, which follows hashing
            // rather than insertion or use; for example, 105 entries with a cap of 100 removes 5.
            for (Iterator<String> keys = map.keySet().iterator(); keys.hasNext() && removed < extra; ) {
                keys.next();
                keys.remove();
                removed++;
            }

            // Still over the limit: evict random keys, bounded by a few extra attempts
            for (; map.size() > maxEntries && removed < extra + 8; removed++) {
                Object[] keys = map.keySet().toArray();
                if (keys.length == 0) return;
                Object k = keys[ThreadLocalRandom.current().nextInt(keys.length)];
                if (k != null) {
                    map.remove(k.toString());
                }
            }
        }

        /**
         * With no cap, prunes after 2000 ms or 256 operations. With a cap, prunes at once when
         * over it, otherwise after 1000 ms, or after 96 operations once at least 250 ms have
         * passed; for example, 100 operations at 300 ms prunes, but at 200 ms does not.
         */
        void maybePrune(long nowMs, int maxEntries) {
            int ops = ++opsSincePrune;
            if (maxEntries <= 0) {
                long age = nowMs - lastPruneMs;
                if (age < 2000L && ops < 256) return;
            } else {
                int sz = map.size();
                if (sz > maxEntries) {
                    lastPruneMs = nowMs;
                    opsSincePrune = 0;
                    prune(nowMs, maxEntries);
                    return;
                }

                long age = nowMs - lastPruneMs;
                if (age < 1000L && ops < 96) return;
                if (age < 250L) return;
            }

            lastPruneMs = nowMs;
            opsSincePrune = 0;
            prune(nowMs, maxEntries);
        }
    }

    private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<>();

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        // A null name or key skips caching, so the loader runs on every call.
        if (cacheName == null || key == null || loader == null) {
            return loader == null ? null : loader.get();
        }
        Cache cache = caches.computeIfAbsent(cacheName, k -> new Cache());
        long now = System.currentTimeMillis();

        Entry e = cache.map.get(key);
        if (e != null) {
            if (e.expiresAtMs <= 0 || e.expiresAtMs > now) {
                @SuppressWarnings("unchecked")
                T v = (T) e.value;
                return v;
            }
            cache.map.remove(key);
        }

        T computed = loader.get();
        // Null results are never stored, so the next call runs the loader again.
        if (computed == null) {
            cache.maybePrune(now, maxEntries);
            return null;
        }
        // With now 10000 and ttl 500, exp is 10500, and the entry is served while the clock reads
        // below 10500.
        long exp = (ttlMillis > 0) ? (now + ttlMillis) : 0L;
        cache.map.put(key, new Entry(computed, exp));
        cache.maybePrune(now, maxEntries);
        return computed;
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        if (cacheName == null || key == null || value == null) return;
        Cache cache = caches.computeIfAbsent(cacheName, k -> new Cache());
        long now = System.currentTimeMillis();
        long exp = (ttlMillis > 0) ? (now + ttlMillis) : 0L;
        cache.map.put(key, new Entry(value, exp));
        cache.maybePrune(now, maxEntries);
    }
}
