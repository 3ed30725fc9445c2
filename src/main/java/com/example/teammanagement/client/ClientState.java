/*
 * Client-side cache of the latest server messages: the team sync snapshot, the most recent revive
 * progress message, revive progress per target entity, and downed cover positions per entity.
 * Every method is static synchronized, so all of them share one lock on the class and the maps are
 * never touched outside it. Freshness is measured against the caller's own now tick. Revive data
 * older than 14 ticks and cover positions older than 200 ticks are dropped lazily when read, never
 * on a timer.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.network.msg.S2CSyncTeamState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ClientState {
    /**
     * Replaced wholesale by each sync; null until the first one arrives or after clear.
     */
    private static S2CSyncTeamState last;

    private static S2CReviveProgress lastRevive;
    private static long lastReviveTick;

    /**
     * Mutable record updated in place, so repeated messages for the same target reuse one object.
     */
    private static final class ReviveProg {
        int progress;
        int required;
        long lastTick;
    }
    // key: revived target entity id -> progress/required/lastTick (expired client-side)
    private static final Map<Integer, ReviveProg> REVIVE_PROGRESS = new HashMap<>();

    private static final class CoverPos {
        boolean hasPos;
        double x;
        double y;
        double z;
        long lastTick;
    }
    /**
     * Keyed by the message's entity id; an entry leaves when a message without a position arrives
     * or when a snapshot finds it stale.
     */
    private static final Map<Integer, CoverPos> DOWNED_COVER_POS = new HashMap<>();

    public static synchronized void updateSync(S2CSyncTeamState msg) {
        last = msg;
    }

    public static synchronized S2CSyncTeamState get() {
        return last;
    }

    /**
     * A null message clears the single-value slot but leaves every map entry as it was.
     */
    public static synchronized void updateReviveProgress(S2CReviveProgress msg, long now) {
        lastRevive = msg;
        lastReviveTick = now;
        if (msg != null) {
            ReviveProg rp = REVIVE_PROGRESS.get(msg.targetEntityId);
            if (rp == null) {
                rp = new ReviveProg();
                REVIVE_PROGRESS.put(msg.targetEntityId, rp);
            }
            rp.progress = msg.progress;
            rp.required = msg.required;
            rp.lastTick = now;
        }
    }

    /**
     * Example: a message stored at tick 100 is still returned at 114 and gives null from 115 on.
     */
    public static synchronized S2CReviveProgress getReviveProgress(long now) {
        if (lastRevive == null) return null;
        // Keep the last known value visible briefly.
        if (now - lastReviveTick > 14) return null;
        return lastRevive;
    }

    /**
     * Returns a fresh {progress, required} pair, so callers cannot alter the stored record; a
     * stale entry is removed here as a side effect, and the next update for that target recreates
     * it.
     */
    public static synchronized int[] getReviveProgressFor(int targetEntityId, long now) {
        ReviveProg rp = REVIVE_PROGRESS.get(targetEntityId);
        if (rp == null) return null;
        if (now - rp.lastTick > 14) {
            REVIVE_PROGRESS.remove(targetEntityId);
            return null;
        }
        return new int[]{rp.progress, rp.required};
    }

    // Snapshot of current revive progress (per target entity).
    public static synchronized Map<Integer, int[]> getReviveProgressSnapshot(long now) {
        // The empty result is the shared immutable map, while a non-empty result is a new HashMap,
        // so only the non-empty result accepts writes.
        if (REVIVE_PROGRESS.isEmpty()) return Collections.emptyMap();
        // Cleanup stale entries (client-side expiry)
        Iterator<Map.Entry<Integer, ReviveProg>> it = REVIVE_PROGRESS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ReviveProg> e = it.next();
            ReviveProg rp = e.getValue();
            if (rp == null || (now - rp.lastTick) > 14) {
                it.remove();
            }
        }
        if (REVIVE_PROGRESS.isEmpty()) return Collections.emptyMap();

        // Each record is copied into a new array, so the snapshot does not change when later
        // messages update the records.
        Map<Integer, int[]> out = new HashMap<>();
        for (Map.Entry<Integer, ReviveProg> e : REVIVE_PROGRESS.entrySet()) {
            ReviveProg rp = e.getValue();
            if (rp == null) continue;
            out.put(e.getKey(), new int[]{rp.progress, rp.required});
        }
        return out;
    }

    /**
     * A message with hasPos false deletes the entry at once instead of waiting for expiry;
     * otherwise the entry is created or overwritten and its tick refreshed.
     */
    public static synchronized void updateDownedCoverPos(S2CDownedCoverPos msg, long now) {
        if (msg == null) return;
        if (!msg.hasPos) {
            DOWNED_COVER_POS.remove(msg.entityId);
            return;
        }
        CoverPos cp = DOWNED_COVER_POS.get(msg.entityId);
        if (cp == null) {
            cp = new CoverPos();
            DOWNED_COVER_POS.put(msg.entityId, cp);
        }
        cp.hasPos = true;
        cp.x = msg.x;
        cp.y = msg.y;
        cp.z = msg.z;
        cp.lastTick = now;
    }

    public static synchronized Map<Integer, double[]> getDownedCoverPosSnapshot(long now) {
        if (DOWNED_COVER_POS.isEmpty()) return Collections.emptyMap();
        // Client-side expiry
        Iterator<Map.Entry<Integer, CoverPos>> it = DOWNED_COVER_POS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, CoverPos> e = it.next();
            CoverPos cp = e.getValue();
            // Example: an entry last refreshed at tick 1000 stays through tick 1200 and is removed
            // at 1201.
            if (cp == null || !cp.hasPos || (now - cp.lastTick) > 200) {
                it.remove();
            }
        }
        if (DOWNED_COVER_POS.isEmpty()) return Collections.emptyMap();
        Map<Integer, double[]> out = new HashMap<>();
        for (Map.Entry<Integer, CoverPos> e : DOWNED_COVER_POS.entrySet()) {
            CoverPos cp = e.getValue();
            if (cp == null || !cp.hasPos) continue;
            out.put(e.getKey(), new double[]{cp.x, cp.y, cp.z});
        }
        return out;
    }

    public static synchronized void clear() {
        last = null;
        lastRevive = null;
        lastReviveTick = 0L;
        REVIVE_PROGRESS.clear();
        DOWNED_COVER_POS.clear();
    }

    private ClientState() {}
}
