/*
 * Builds a one-line summary of the Quantified statistics kept for the "teammanagement" id, reading
 * the API entirely through reflection. The result is null when the API class or method is absent,
 * when the stats object is null, or when any step throws. Each getter is read through invoke, and
 * a missing getter or a non-numeric result shows as 0 instead of failing the whole line.
 */
package com.example.teammanagement.perf;

import java.lang.reflect.Method;
import java.util.Locale;

public final class PerfDebug {
    private PerfDebug() {
    }

    public static String getQuantifiedStatsLine() {
        try {
            Class<?> api = Class.forName("org.admany.quantified.api.QuantifiedAPI");
            Method getModStatistics = api.getMethod("getModStatistics", String.class);
            Object stats = getModStatistics.invoke(null, "teammanagement");
            if (stats == null) return null;

            long submitted = asLong(invoke(stats, "getTotalTasksSubmitted"));
            long completed = asLong(invoke(stats, "getTasksCompleted"));
            long failed = asLong(invoke(stats, "getTasksFailed"));
            int depth = asInt(invoke(stats, "getCurrentQueueDepth"));
            double hitRate = asDouble(invoke(stats, "getCacheHitRate"));
            long cacheSize = asLong(invoke(stats, "getCacheSize"));
            long cacheMax = asLong(invoke(stats, "getCacheMaxSize"));

            // Produces, for example, "Quantified: queue=3 tasks=10/12 failed=1 cacheHitRate=0.75
            // cacheSize=40/100"; Locale.ROOT keeps the decimal separator a dot.
            return "Quantified: queue=" + depth
                    + " tasks=" + completed + "/" + submitted
                    + " failed=" + failed
                    + " cacheHitRate=" + String.format(Locale.ROOT, "%.2f", hitRate)
                    + " cacheSize=" + cacheSize + "/" + cacheMax;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Swallows every failure and returns null, which the as* helpers below turn into 0.
     */
    private static Object invoke(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static long asLong(Object o) {
        if (o instanceof Number n) return n.longValue();
        return 0L;
    }

    private static int asInt(Object o) {
        if (o instanceof Number n) return n.intValue();
        return 0;
    }

    private static double asDouble(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        return 0.0;
    }
}
