/*
 * Keeps per-team order state in static concurrent maps keyed by team id: the current order, the
 * last reported threat, the retreat target, the march commander, who set the last order and when,
 * and the pincer state. Each order setter writes CURRENT first and then records source, tick and
 * issuer through tm_noteOrderChange. It then clears lookout observations, and also clears
 * suppression targets and pincer data unless the new order is SUPPRESSION or PINCER. reportThreat
 * stores one threat for a team and its allies and messages allied player leaders; getLastThreat
 * expires that threat lazily when it is read. The permission helpers let a team leader command
 * their own team and allied teams led by non-player entities.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * All state is static and keyed only by team id, so it is shared by every level on the server
 * until clearAll resets it.
 */
public final class TeamOrders {
    private TeamOrders() {}

    /**
     * NONE is what getOrder returns for a team with no entry, and it is the order that clear and
     * the clearFrom* methods set.
     */
    public enum Order { NONE, RETREAT, ONSLAUGHT, AMBUSH, MARCH, SUPPRESSION, PINCER }

    /**
     * Pincer roles: LEFT/MIDDLE/RIGHT flank assignments.
     */
    public enum PincerFlank { LEFT, MIDDLE, RIGHT }

    /**
     * UNKNOWN is recorded by the setters that take no source, and it also replaces a null source
     * in tm_noteOrderChange.
     */
    public enum OrderSource { UNKNOWN, PLAYER, COMMANDER }

    /**
     * The fields form three groups. The candidate fields are reset by clearPincerCandidate, and
     * the active pincer fields by clearPincer. cooldownUntilTick is reset by neither of those
     * methods. The fields are plain public fields, and only flankAssignments is a concurrent map.
     */
    public static final class PincerState {
        public UUID candidateFocusUuid;
        public long candidateStartTick;
        public long lastSampleTick;
        public Vec3 candidateAnchorPos;
        public long cooldownUntilTick;

        public UUID pincerTargetUuid;
        public Vec3 pincerAnchorPos;
        public long pincerIssuedTick;
        public Vec3 pincerBaseDir;

        /**
         * Keyed by mob UUID, and final, so it is cleared in place rather than replaced. A mob with
         * no entry reads as MIDDLE.
         */
        public final Map<UUID, PincerFlank> flankAssignments = new ConcurrentHashMap<>();
    }

    /**
     * Immutable snapshot of one contact. time is the game tick that getLastThreat compares against
     * the configured TTL, and one instance may be shared by a team and all its allies.
     */
    public static final class ThreatInfo {
        public final Vec3 pos;
        public final String name;
        public final long time;
        public final UUID entityUuid; // Nullable

        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid) {
            this.pos = pos;
            this.name = name;
            this.time = time;
            this.entityUuid = entityUuid;
        }
    }

    /**
     * A team with no entry reads as NONE through getOrder.
     */
    private static final Map<Integer, Order> CURRENT = new ConcurrentHashMap<>();
    /**
     * Allied teams may hold the same ThreatInfo object. Stale entries are removed only when
     * getLastThreat reads them.
     */
    private static final Map<Integer, ThreatInfo> LAST_THREAT = new ConcurrentHashMap<>();

    /**
     * Written only by the retreat setters, and removed by any setter whose new order is not
     * RETREAT.
     */
    private static final Map<Integer, UUID> RETREAT_TARGET = new ConcurrentHashMap<>();
    /**
     * Written only when a non-null commander is given, so a team can be under MARCH with no entry
     * here.
     */
    private static final Map<Integer, UUID> MARCH_COMMANDER = new ConcurrentHashMap<>();
    // Last order source, tick and issuer per team.
    private static final Map<Integer, OrderSource> LAST_ORDER_SOURCE = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> LAST_ORDER_TICK = new ConcurrentHashMap<>();
    /**
     * The issuer entry is removed when an order arrives with a null issuer, so an earlier issuer
     * is not reported for a later order.
     */
    private static final Map<Integer, UUID> LAST_ORDER_ISSUER = new ConcurrentHashMap<>();

    // Pincer state is kept beside the order; clearPincer leaves the cooldown intact.
    private static final Map<Integer, PincerState> PINCER = new ConcurrentHashMap<>();

    // Current overworld game time, or 0 when unavailable.
    private static long tm_now() {
        // Throwable is caught so that calls made while no server or level is available yield 0.
        // Callers treat 0 as an unknown tick.
        try {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv == null) return 0L;
            ServerLevel lvl = srv.m_129783_();
            return (lvl == null) ? 0L : lvl.m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Ids of zero or below are ignored. A now of zero or below means the caller has no tick, so
     * the current game time is looked up instead.
     */
    private static void tm_noteOrderChange(int teamId, Order order, OrderSource source, UUID issuer, long now) {
        if (teamId <= 0) return;
        if (source == null) source = OrderSource.UNKNOWN;
        LAST_ORDER_SOURCE.put(teamId, source);
        if (now > 0L) LAST_ORDER_TICK.put(teamId, now);
        else LAST_ORDER_TICK.put(teamId, tm_now());
        if (issuer != null) LAST_ORDER_ISSUER.put(teamId, issuer);
        else LAST_ORDER_ISSUER.remove(teamId);
    }

    /**
     * Teams that have never been ordered report UNKNOWN.
     */
    public static OrderSource getLastOrderSource(int teamId) {
        return LAST_ORDER_SOURCE.getOrDefault(teamId, OrderSource.UNKNOWN);
    }

    /**
     * 0 means no order has been recorded, or the game time was unavailable when it was.
     */
    public static long getLastOrderTick(int teamId) {
        return LAST_ORDER_TICK.getOrDefault(teamId, 0L);
    }

    public static UUID getLastOrderIssuer(int teamId) {
        return LAST_ORDER_ISSUER.get(teamId);
    }

    /**
     * setOrder already drops these entries, but it returns early when teamId <= 0, and the
     * explicit removals still run in that case. LAST_THREAT and the pincer cooldown survive.
     */
    public static void clear(int teamId) { setOrder(teamId, Order.NONE); RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    // Forgets every team's order, threat and pincer state (a newly started server has none).
    public static void clearAll() {
        // Removing whole PINCER entries also discards the pincer cooldowns, which clearPincer
        // keeps. Lookout and suppression state are not touched here.
        CURRENT.clear(); LAST_THREAT.clear(); RETREAT_TARGET.clear(); MARCH_COMMANDER.clear();
        LAST_ORDER_SOURCE.clear(); LAST_ORDER_TICK.clear(); LAST_ORDER_ISSUER.clear(); PINCER.clear();
    }

    /**
     * Unlike clear(), this records PLAYER as the source together with the issuing player.
     */
    public static void clearFromPlayer(int teamId, UUID playerUuid, long now) {
        setOrderFromPlayer(teamId, Order.NONE, playerUuid, now);
    }

    public static void clearFromCommander(int teamId, UUID commanderUuid, long now) {
        setOrderFromCommander(teamId, Order.NONE, commanderUuid, now);
    }

    /**
     * Setting RETREAT or MARCH here keeps whatever retreat target or march commander was already
     * stored rather than setting a new one. All other side data is dropped after CURRENT is
     * written.
     */
    public static void setOrderFromPlayer(int teamId, Order order, UUID playerUuid, long now) { if (teamId <= 0) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.PLAYER, playerUuid, now);
        // We don't know the exact commander here; RETREAT target is set separately.
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        // If not MARCH, marchCommander is irrelevant.
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            // Re-issuing SUPPRESSION keeps the existing suppression targets; switching to any
            // other order removes them.
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            // The PincerState object and its cooldown stay in PINCER; only the active and
            // candidate fields are reset.
            clearPincer(teamId);
        }
        // Prevent stale observation targets from persisting across order changes.
        LookoutManager.clear(teamId);
    }

    /**
     * Same cleanup sequence as setOrderFromPlayer, but the source is recorded as COMMANDER with
     * commanderUuid as issuer.
     */
    public static void setOrderFromCommander(int teamId, Order order, UUID commanderUuid, long now) { if (teamId <= 0) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.COMMANDER, commanderUuid, now);
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            clearPincer(teamId);
        }
        LookoutManager.clear(teamId);
    }

    // Generic setter; the order source is recorded as UNKNOWN with no issuer.
    public static void setOrder(int teamId, Order order) { if (teamId <= 0) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.UNKNOWN, null, 0);
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            clearPincer(teamId);
        }
        LookoutManager.clear(teamId);
    }

    // Sets RETREAT with the given UUID as the retreat target.
    public static void setRetreatOrder(int teamId, UUID commanderUuid) { if (teamId <= 0) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, commanderUuid);
        // The UUID recorded as issuer is the retreat target itself, and the source is UNKNOWN.
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.UNKNOWN, commanderUuid, 0);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Returns the retreat target UUID, or null if none is set.
     */
    public static UUID getRetreatTarget(int teamId) {
        return RETREAT_TARGET.get(teamId);
    }

    /**
     * retreatTargetUuid must be non-null for the same ConcurrentHashMap reason. The player is
     * recorded as issuer separately from the target.
     */
    public static void setRetreatOrderFromPlayer(int teamId, UUID retreatTargetUuid, UUID playerUuid, long now) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * retreatTargetUuid must be non-null. That same UUID is recorded as the COMMANDER issuer.
     */
    public static void setRetreatOrderFromCommander(int teamId, UUID retreatTargetUuid, long now) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.COMMANDER, retreatTargetUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Sets MARCH order for a team, optionally remembering which commander is driving it.
     */
    public static void setMarchOrder(int teamId, UUID commanderUuid) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.UNKNOWN, commanderUuid, 0);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Returns the current March commander UUID for this team, or null if none.
     */
    public static UUID getMarchCommander(int teamId) {
        return MARCH_COMMANDER.get(teamId);
    }

    /**
     * commanderUuid is the commander to follow, while playerUuid is recorded as the issuer. A null
     * commander keeps the previous entry.
     */
    public static void setMarchOrderFromPlayer(int teamId, UUID commanderUuid, UUID playerUuid, long now) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * The same UUID serves both as the march commander and as the recorded COMMANDER issuer.
     */
    public static void setMarchOrderFromCommander(int teamId, UUID commanderUuid, long now) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.COMMANDER, commanderUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * computeIfAbsent creates the state atomically, so concurrent callers share one instance. No
     * team id check is made here.
     */
    private static PincerState getOrCreatePincer(int teamId) {
        return PINCER.computeIfAbsent(teamId, k -> new PincerState());
    }

    /** Returns the PINCER state for this team, creating it if needed; null for an invalid team id. */
    public static PincerState getOrCreatePincerState(int teamId) {
        if (teamId <= 0) return null;
        return getOrCreatePincer(teamId);
    }

    /** Returns the PINCER state for this team, or null if absent. */
    public static PincerState getPincerState(int teamId) {
        return PINCER.get(teamId);
    }

    /**
     * Returns 0 when no state exists. The cooldown outlives clearPincer and clear, and is reset
     * only by clearAll or by a new set call.
     */
    public static long getPincerCooldownUntilTick(int teamId) {
        PincerState s = PINCER.get(teamId);
        return (s == null) ? 0L : s.cooldownUntilTick;
    }

    public static void setPincerCooldownUntilTick(int teamId, long tick) {
        if (teamId <= 0) return;
        PincerState s = getOrCreatePincer(teamId);
        // A negative tick is clamped to 0, which getPincerCooldownUntilTick also returns when no
        // state exists.
        s.cooldownUntilTick = Math.max(0L, tick);
    }

    /**
     * Resets only the candidate fields; the active pincer fields and the cooldown are untouched. A
     * team without state is ignored.
     */
    public static void clearPincerCandidate(int teamId) {
        PincerState s = PINCER.get(teamId);
        if (s == null) return;
        s.candidateFocusUuid = null;
        s.candidateStartTick = 0L;
        s.lastSampleTick = 0L;
        s.candidateAnchorPos = null;
    }

    /**
     * The state object stays mapped, so getPincerState still returns it afterwards, with null
     * target, anchor and direction, and tick 0.
     */
    public static void clearPincer(int teamId) {
        PincerState s = PINCER.get(teamId);
        if (s == null) return;
        s.pincerTargetUuid = null;
        s.pincerAnchorPos = null;
        s.pincerIssuedTick = 0L;
        s.pincerBaseDir = null;
        s.flankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /** Sets PINCER order and seeds the anchor/target/base direction. */
    public static void setPincerOrderFromPlayer(int teamId,
                                               UUID targetUuid,
                                               Vec3 anchorPos,
                                               Vec3 baseDir,
                                               UUID playerUuid,
                                               long now) {
        // Unlike the generic setters, this removes the retreat and march data unconditionally. It
        // then seeds a fresh pincer and wipes the flank assignments so mobs must be assigned
        // again. The cooldown is left as it was.
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.PINCER);
        tm_noteOrderChange(teamId, Order.PINCER, OrderSource.PLAYER, playerUuid, now);

        // MARCH/RETREAT metadata should not linger.
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);

        // Suppression targets and lookouts do not carry over.
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);

        // When now is unknown and tm_now also returns 0, the issued tick is 0, the same value
        // clearPincer leaves behind.
        long t = (now > 0) ? now : tm_now();
        PincerState s = getOrCreatePincer(teamId);
        s.pincerTargetUuid = targetUuid;
        s.pincerAnchorPos = anchorPos;
        s.pincerIssuedTick = t;
        s.pincerBaseDir = baseDir;
        s.flankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /**
     * Identical to the player variant except that the source is recorded as COMMANDER.
     */
    public static void setPincerOrderFromCommander(int teamId,
                                                  UUID targetUuid,
                                                  Vec3 anchorPos,
                                                  Vec3 baseDir,
                                                  UUID commanderUuid,
                                                  long now) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.PINCER);
        tm_noteOrderChange(teamId, Order.PINCER, OrderSource.COMMANDER, commanderUuid, now);

        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);

        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);

        long t = (now > 0) ? now : tm_now();
        PincerState s = getOrCreatePincer(teamId);
        s.pincerTargetUuid = targetUuid;
        s.pincerAnchorPos = anchorPos;
        s.pincerIssuedTick = t;
        s.pincerBaseDir = baseDir;
        s.flankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /** Flank lookup; defaults to MIDDLE. */
    public static PincerFlank getPincerFlank(int teamId, UUID mobUuid) {
        // The null check comes first because ConcurrentHashMap rejects null keys in getOrDefault.
        // Teams without state, including invalid ids, fall through to MIDDLE.
        if (mobUuid == null) return PincerFlank.MIDDLE;
        PincerState s = PINCER.get(teamId);
        if (s == null) return PincerFlank.MIDDLE;
        return s.flankAssignments.getOrDefault(mobUuid, PincerFlank.MIDDLE);
    }

    /** Stores a per-mob flank assignment. */
    public static void setPincerFlank(int teamId, UUID mobUuid, PincerFlank flank) {
        if (teamId <= 0) return;
        if (mobUuid == null) return;
        // A null flank is stored as MIDDLE, which matches the default for an unassigned mob.
        if (flank == null) flank = PincerFlank.MIDDLE;
        PincerState s = getOrCreatePincer(teamId);
        s.flankAssignments.put(mobUuid, flank);
    }

    public static Order getOrder(int teamId) {
        // Reads only CURRENT. Pincer state can still exist for a team whose order is NONE.
        return CURRENT.getOrDefault(teamId, Order.NONE);
    }

    // Records the threat for the team and its allies, and notifies allied player leaders.
    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid) {
        if (teamId <= 0) return;
        
        // Suppression dummies, and entities on this team's suppression marker team (-(teamId + 1)),
        // are recorded under a generic name.
        String effectiveName = name;
        // If the entity lookup or the team check throws, the caller's name is kept unchanged.
        try {
            if (entityUuid != null) {
                LivingEntity e = findEntityByUuid(entityUuid);
                if (e != null) {
                    if (SuppressionDummyUtil.isSuppressionDummy(e)) {
                        effectiveName = "Suppression Target";
                    }
                    int entityTeam = TeamManager.getTeamId(e.m_20148_());
                    // teamId > 0 is already guaranteed by the early return at the top of the
                    // method.
                    if (teamId > 0 && entityTeam == -(teamId + 1)) {
                        effectiveName = "Suppression Target";
                    }
                }
            }
        } catch (Throwable ignored) {}

        // A single ThreatInfo is built once and stored for this team and every ally.
        ThreatInfo threat = new ThreatInfo(pos, effectiveName, time, entityUuid);

        // Set for self
        LAST_THREAT.put(teamId, threat);

        // Propagate to allies
        Set<Integer> allies = AllianceManager.getAllianceMembers(teamId);
        // The alliance set may include the team itself, which the loop skips. allyTeamId is
        // unboxed for the == comparison with the int team id.
        for (Integer allyTeamId : allies) {
            if (allyTeamId == teamId) continue; // skip self
            
            // Set ally's last known threat (helps lookout for them)
            LAST_THREAT.put(allyTeamId, threat);

            // Notify the ally's leader
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            // Only player leaders get a message; allies led by mobs receive just the stored
            // threat.
            if (allyLeader instanceof ServerPlayer player) {
                // Calculate direction and distance
                Vec3 leaderPos = player.m_20182_();
                // Distance is horizontal only and y is ignored. Example: a threat 30 blocks east
                // and 40 blocks north gives dx=30, dz=-40, which is 50m in direction NE.
                double dx = pos.f_82479_ - leaderPos.f_82479_;
                double dz = pos.f_82481_ - leaderPos.f_82481_;
                double dist = Math.sqrt(dx*dx + dz*dz);
                String dir = getDirection(dx, dz);
                
                // Send notification
                String msg = "§6[Allied] Threat " + dir + " (" + (int)dist + "m)" + (effectiveName != null && !effectiveName.isEmpty() ? ": " + effectiveName : "");
                player.m_5661_(Component.m_237113_(msg), true); // Action Bar
            }
        }
    }

    /**
     * Maps a horizontal offset to one of eight compass points, with north at -z. atan2(dx, -dz) is
     * 0° for north and grows clockwise through east at +x. Adding 22.5 centres each 45° sector on
     * its point, and & 7 wraps index 8 back to 0. For example, 350° gives floor(372.5/45) = 8,
     * which becomes 0, so N. An offset of dx=0, dz=10 gives 180°, floor(202.5/45) = 4, so S.
     */
    private static String getDirection(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0.0) ang += 360.0;
        int idx = (int)Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            default -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            case 7 -> "NW";
        };
    }

    /**
     * Convenience overload that reports the entity's current position, display name and UUID. A
     * null entity is ignored.
     */
    public static void reportThreat(int teamId, LivingEntity entity, long time) {
        if (teamId <= 0 || entity == null) return;
        reportThreat(teamId, entity.m_20182_(), entity.m_7755_().getString(), time, entity.m_20148_());
    }

    // Drops the stored threat once its entity is gone or dead, or once it is older than the TTL.
    public static ThreatInfo getLastThreat(int teamId) {
        ThreatInfo t = LAST_THREAT.get(teamId);
        if (t == null) return null;

        // Validate the tracked entity is still alive (if we have a UUID).
        if (t.entityUuid != null) {
            LivingEntity e = findEntityByUuid(t.entityUuid);
            if (e == null || !e.m_6084_()) {
                LAST_THREAT.remove(teamId);
                return null;
            }
        }

        // Expire stale contacts.
        long ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        // Reads the game time from the same level that tm_now uses, and compares it with the tick
        // stored when the threat was reported.
        long now = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
        if (ttl > 0 && (now - t.time) > ttl) {
            LAST_THREAT.remove(teamId);
            return null;
        }

        return t;
    }

    /**
     * Searches every level and returns the first living entity with the UUID. A non-living match
     * is passed over and the search goes on. Any exception yields null.
     */
    private static LivingEntity findEntityByUuid(UUID uuid) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            for (ServerLevel lvl : server.m_129785_()) {
                Entity e = lvl.m_8791_(uuid);
                if (e instanceof LivingEntity le) return le;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * True only when the player is on a positive team id and is that team's recorded leader.
     */
    public static boolean isLeader(ServerPlayer player) {
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;
        UUID leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }

    /**
     * Returns a list of all team IDs the player can command.
     * Always includes the player's own team if they are the leader.
     * Includes allied teams if their leader is a mob.
     */
    public static List<Integer> getControllableTeams(ServerPlayer player) {
        // A player who is not their team's leader gets an empty list. Otherwise the own team comes
        // first, followed by allies whose leader entity exists and is not a player.
        List<Integer> result = new ArrayList<>();
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return result;

        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) return result;

        // Add own team
        result.add(ownTeam);

        // Add allied teams with mob leaders
        Set<Integer> allies = AllianceManager.getAllianceMembers(ownTeam);
        for (Integer allyTeamId : allies) {
            if (allyTeamId.equals(ownTeam)) continue;
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            // Allied teams with no leader entity are left out, just as allied teams with a player
            // leader are.
            if (allyLeader != null && !(allyLeader instanceof ServerPlayer)) {
                result.add(allyTeamId);
            }
        }
        return result;
    }

    /**
     * Checks if a player can command a specific team.
     */
    public static boolean canCommandTeam(ServerPlayer player, int teamId) {
        // Applies the same leader requirement as getControllableTeams, but checks the alliance
        // with AllianceManager.isAllied instead of iterating the membership set.
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return false;

        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) return false;

        if (teamId == ownTeam) return true;

        if (AllianceManager.isAllied(ownTeam, teamId)) {
            LivingEntity allyLeader = TeamManager.getLeaderEntity(teamId);
            return allyLeader != null && !(allyLeader instanceof ServerPlayer);
        }

        return false;
    }
}
