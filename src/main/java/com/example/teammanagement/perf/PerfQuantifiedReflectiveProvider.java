/*
 * Forwards cache calls to the Quantified API by reflection, resolving its register, getCached and
 * putCached methods once in the constructor, which throws if any of them is missing. Each thread
 * registers the mod id before its first cache call on that thread. Any failure other than one
 * thrown by the caller's loader is handled by repeating the call on the fallback provider with the
 * original arguments.
 */
package com.example.teammanagement.perf;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Supplier;

final class PerfQuantifiedReflectiveProvider implements PerfProvider {
    private final PerfProvider fallback;
    private final Class<?> quantifiedApiClass;
    private final Method registerMethod;
    private final Method getCachedMethod;
    private final Method putCachedMethod;

    /**
     * Per-thread flag that becomes true only after register succeeds, so a failed registration is
     * tried again on that thread's next call.
     */
    private final ThreadLocal<Boolean> threadRegistered = ThreadLocal.withInitial(() -> Boolean.FALSE);

    PerfQuantifiedReflectiveProvider(PerfProvider fallback) throws Exception {
        this.fallback = fallback;
        this.quantifiedApiClass = Class.forName("org.admany.quantified.api.QuantifiedAPI");
        this.registerMethod = quantifiedApiClass.getMethod("register", String.class);
        this.getCachedMethod = quantifiedApiClass.getMethod(
                "getCached", String.class, String.class, Supplier.class, Duration.class, long.class, boolean.class
        );
        this.putCachedMethod = quantifiedApiClass.getMethod(
                "putCached", String.class, String.class, Object.class, Duration.class, long.class, boolean.class
        );
    }

    /**
     * On failure, throws a RuntimeException wrapping the cause; both cache methods catch it and
     * use the fallback.
     */
    private void ensureRegisteredOnThisThread() {
        if (Boolean.TRUE.equals(threadRegistered.get())) return;
        try {
            registerMethod.invoke(null, "teammanagement");
            threadRegistered.set(Boolean.TRUE);
        } catch (Throwable t) {
            threadRegistered.set(Boolean.FALSE);
            throw new RuntimeException(t);
        }
    }

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        // The tracked supplier records a loader exception here, so the catch can tell it apart
        // from a failure in the reflective call.
        RuntimeException[] failed = {null}; // the loader's own failure is the caller's, not the cache's
        try {
            ensureRegisteredOnThisThread();
            Duration ttl = Perf.ttlDuration(ttlMillis);
            // Negative sizes are clamped to 0 and widened to long to match the resolved long.class
            // parameter.
            long max = Math.max(0, maxEntries);
            Supplier<T> tracked = () -> { try { return loader.get(); } catch (RuntimeException e) { failed[0] = e; throw e; } };
            @SuppressWarnings("unchecked")
            T v = (T) getCachedMethod.invoke(null, cacheName, key, tracked, ttl, max, false);
            return v;
        } catch (Throwable t) {
            // Rethrow the loader's own exception rather than running the loader again through the
            // fallback.
            if (failed[0] != null) throw failed[0];
            return fallback.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        }
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        // Null values are dropped and are not stored in the fallback either.
        if (value == null) return;
        try {
            ensureRegisteredOnThisThread();
            Duration ttl = Perf.ttlDuration(ttlMillis);
            long max = Math.max(0, maxEntries);
            putCachedMethod.invoke(null, cacheName, key, value, ttl, max, false);
        } catch (Throwable t) {
            fallback.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        }
    }
}
