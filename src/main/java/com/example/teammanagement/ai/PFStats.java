/*
 * Global path-finding counters that callers bump directly through public static fields;
 * snapshotAndReset turns them into one report line and zeroes them.
 */
package com.example.teammanagement.ai;

/** Path-finding counters kept by NavLimiter; /teammanagement pfstats reads and resets them. */
public final class PFStats {
    private PFStats() {}

    public static long moveToIssued;
    public static long moveToDroppedDelta;
    public static long moveToDroppedCooldown;
    public static long moveToFallbackAttempted;
    public static long moveToFallbackSucceeded;

    /**
     * The line is built before zeroing, so each call reports the counts since the previous one;
     * the fallback part reads succeeded/attempted, such as 3/5.
     */
    public static String snapshotAndReset() {
        String line = "PFStats: moveTo issued=" + moveToIssued
                + " droppedDelta=" + moveToDroppedDelta
                + " droppedCooldown=" + moveToDroppedCooldown
                + " fallback=" + moveToFallbackSucceeded + "/" + moveToFallbackAttempted;
        moveToIssued = 0;
        moveToDroppedDelta = 0;
        moveToDroppedCooldown = 0;
        moveToFallbackAttempted = 0;
        moveToFallbackSucceeded = 0;
        return line;
    }
}
