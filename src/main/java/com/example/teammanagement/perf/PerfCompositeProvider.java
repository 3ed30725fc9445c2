/*
 * Wraps two providers so that each call goes to the primary first and is repeated on the fallback
 * when the primary itself fails. A failure thrown by the caller's loader is passed on unchanged
 * and not retried.
 */
package com.example.teammanagement.perf;

import java.util.function.Supplier;

final class PerfCompositeProvider implements PerfProvider {
    private final PerfProvider primary;
    private final PerfProvider fallback;

    PerfCompositeProvider(PerfProvider primary, PerfProvider fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        RuntimeException[] failed = {null}; // the loader's own failure is the caller's, not the provider's
        try {
            return primary.cacheGet(cacheName, key, ttlMillis, maxEntries, () -> { try { return loader.get(); } catch (RuntimeException e) { failed[0] = e; throw e; } });
        } catch (Throwable t) {
            // Rethrow the loader's exception instead of asking the fallback, which would run the
            // loader a second time.
            if (failed[0] != null) throw failed[0];
            return fallback.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        }
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        try {
            primary.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        } catch (Throwable t) {
            // A failed put on the primary stores the value in the fallback instead.
            fallback.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        }
    }
}
