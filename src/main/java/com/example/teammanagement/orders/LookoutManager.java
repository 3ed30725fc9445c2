/*
 * Keeps at most one lookout order per positive team id in a concurrent map, each recording the
 * spot, the issuer, the time and the mob that claimed it. set creates or updates the order in
 * place, so a claim survives a moved order. attemptClaim hands the order to the first mob that
 * asks, isAssignedTo reports whether a mob holds it, and clear and clearAll drop orders together
 * with their claims.
 */
package com.example.teammanagement.orders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/** The lookout order of each team and which EDGE claimed it. */
public final class LookoutManager {
    private LookoutManager() {}

    public static final class LookoutOrder {
        public Vec3 pos;
        public UUID assigned;
        public UUID commanderUUID;
        public int commanderTeamId;
        public long issuedTick;
    }

    private static final Map<Integer, LookoutOrder> ORDERS = new ConcurrentHashMap<>();

    /** Sets or moves the team's order; an EDGE that already claimed it keeps it. */
    public static void set(int teamId, Vec3 pos, long now, UUID commanderUUID, int commanderTeamId) {
        if (teamId <= 0) return;
        LookoutOrder o = ORDERS.computeIfAbsent(teamId, k -> new LookoutOrder());
        o.pos = pos;
        o.issuedTick = now;
        o.commanderUUID = commanderUUID;
        o.commanderTeamId = commanderTeamId;
    }

    public static LookoutOrder get(int teamId) {
        return teamId <= 0 ? null : ORDERS.get(teamId);
    }

    public static void clear(int teamId) {
        ORDERS.remove(teamId);
    }

    public static void clearAll() {
        ORDERS.clear();
    }

    public static boolean attemptClaim(int teamId, UUID mobUuid) {
        LookoutOrder o = get(teamId);
        if (o == null || mobUuid == null) return false;
        // Locking the order makes the check-and-set atomic: with two mobs racing, one uuid is
        // stored and the other call gets false.
        synchronized (o) {
            if (o.assigned == null) o.assigned = mobUuid;
            return o.assigned.equals(mobUuid);
        }
    }

    public static boolean isAssignedTo(int teamId, UUID mobUuid) {
        LookoutOrder o = get(teamId);
        return o != null && mobUuid != null && mobUuid.equals(o.assigned);
    }
}
