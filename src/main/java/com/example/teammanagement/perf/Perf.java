/*
 * Routes tick-based cache calls to one provider that is chosen lazily on first use. When config
 * enables both perf and the Quantified provider, and the "quantified" mod is loaded, the choice is
 * the reflective Quantified provider backed by the local TTL provider. Otherwise it is the local
 * TTL provider alone. The choice is stored once in PROVIDER, but while the config cannot be read,
 * calls go to the local provider and nothing is stored, so the choice is retried later. The *Local
 * methods always skip the choice and use the local provider.
 */
package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

public final class Perf {
    public static final String QUANTIFIED_MODID = "quantified";

    private static final long DEFAULT_MS_PER_TICK = 50L;

    private Perf() {}

    /**
     * Set only through compareAndSet, so threads racing on first use all end up using the same
     * provider instance.
     */
    private static final AtomicReference<PerfProvider> PROVIDER = new AtomicReference<>();
    private static final AtomicReference<PerfProvider> LOCAL_PROVIDER = new AtomicReference<>();

    /**
     * Creates the single local provider on demand; if two threads race, the losing thread's
     * instance is dropped and both return the winner's.
     */
    private static PerfProvider localProvider() {
        PerfProvider p = LOCAL_PROVIDER.get();
        if (p != null) return p;
        PerfProvider created = new PerfLocalTtlProvider();
        if (LOCAL_PROVIDER.compareAndSet(null, created)) return created;
        return LOCAL_PROVIDER.get();
    }

    /**
     * Converts at a fixed 50 ms per tick, so 20 ticks gives 1000 ms; zero or negative ticks give
     * 0.
     */
    public static long ticksToMillis(long ticks) {
        if (ticks <= 0) return 0L;
        return ticks * DEFAULT_MS_PER_TICK;
    }

    /**
     * Returns null only when reading a config value throws, which provider() treats as "not
     * decided yet" rather than as a choice.
     */
    private static PerfProvider initProvider() {
        PerfProvider local = localProvider();
        try {
            if (!TeamConfig.COMMON.perfEnabled.get()) return local;
        } catch (Throwable ignored) {
            return null; // config not loaded yet: choose once it is
        }
        try {
            if (!TeamConfig.COMMON.perfUseQuantifiedProvider.get()) return local;
        } catch (Throwable ignored) {
            return null;
        }

        boolean hasQuantified;
        try {
            // Any failure asking the mod list counts as the mod being absent.
            hasQuantified = ModList.get().isLoaded(QUANTIFIED_MODID);
        } catch (Throwable t) {
            hasQuantified = false;
        }
        if (!hasQuantified) return local;

        try {
            // The constructor throws if the Quantified API class or its methods cannot be
            // resolved, which lands in the catch and falls back to local.
            PerfProvider quantified = new PerfQuantifiedReflectiveProvider(local);
            return new PerfCompositeProvider(quantified, local);
        } catch (Throwable t) {
            return local;
        }
    }

    private static PerfProvider provider() {
        PerfProvider p = PROVIDER.get();
        if (p != null) return p;
        PerfProvider created = initProvider();
        // Serve this call locally without storing anything, so the next call tries initProvider
        // again.
        if (created == null) return localProvider();
        if (PROVIDER.compareAndSet(null, created)) return created;
        return PROVIDER.get();
    }

    public static <T> T cacheGet(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        return provider().cacheGet(cacheName, key, ticksToMillis(ttlTicks), maxEntries, loader);
    }

    public static <T> T cacheGetLocal(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        return localProvider().cacheGet(cacheName, key, ticksToMillis(ttlTicks), maxEntries, loader);
    }

    public static void cachePut(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        provider().cachePut(cacheName, key, ticksToMillis(ttlTicks), maxEntries, value);
    }

    public static void cachePutLocal(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        localProvider().cachePut(cacheName, key, ticksToMillis(ttlTicks), maxEntries, value);
    }

    /**
     * Non-positive TTLs become Duration.ZERO rather than a negative duration.
     */
    static Duration ttlDuration(long ttlMillis) {
        if (ttlMillis <= 0) return Duration.ZERO;
        return Duration.ofMillis(ttlMillis);
    }
}
