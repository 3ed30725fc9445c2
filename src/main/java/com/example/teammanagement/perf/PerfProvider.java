/*
 * Contract for cache providers: get-or-load, and store, by cache name and key, with a millisecond
 * TTL and a size limit.
 */
package com.example.teammanagement.perf;

import java.util.function.Supplier;

public interface PerfProvider {
    <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader);

    void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value);
}
