/*
 * Keeps one shared focus target per team, set by player pings or by that team's mobs, and reports
 * which entity the team should currently concentrate on. Focus, last-seen and per-tick lookup
 * state live in static concurrent maps keyed by team id or entity UUID. Reads resolve the stored
 * UUID back to an entity through findEntityByUuid and drop the team's focus and seen record when
 * it no longer resolves or fails the m_6084_ check. Pings pass isValidEnemy and
 * isSuppressionDummy, write FOCUS and report the threat to TeamOrders, and mob pings may also send
 * a pingwheel packet to teammates through reflection. tickCleanup empties the lookup cache and
 * expires focuses whose last TeamOrders threat is older than the configured TTL.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.Perf;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TeamPingManager {

    private TeamPingManager() {
    }

    /**
     * Immutable snapshot of a team's focus that each successful ping replaces whole; fromPlayer
     * marks player pings, which mobPingSmart protects, and lastUpdateTick is the game time of the
     * ping, used for the cooldown and max-age rules.
     */
    private static final class FocusData {
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final boolean fromPlayer;
        private final long lastUpdateTick;

        private FocusData(UUID target, ResourceKey<Level> dimension, boolean fromPlayer, long lastUpdateTick) {
            this.target = target;
            this.dimension = dimension;
            this.fromPlayer = fromPlayer;
            this.lastUpdateTick = lastUpdateTick;
        }
    }

    /**
     * Memo of one UUID lookup that is reused only while lastTick still equals the server's
     * m_129921_ count; the WeakReference means the cache does not by itself keep the entity
     * reachable.
     */
    private static final class EntityCacheEntry {
        private WeakReference<LivingEntity> ref;
        private ResourceKey<Level> dimension;
        private long lastTick;
    }

    /**
     * Last game tick at which the team's focused target was reported seen; it counts only while
     * target equals the current focus UUID, and it is updated in place rather than replaced.
     */
    private static final class SeenData {
        private UUID target;
        private long lastSeenTick;
    }

    /**
     * At most one focus per team id; the concurrent map lets tickCleanup remove entries while it
     * walks the key set.
     */
    private static final Map<Integer, FocusData> FOCUS = new ConcurrentHashMap<>();
    private static final Map<Integer, SeenData> LAST_SEEN = new ConcurrentHashMap<>();
    private static final Map<UUID, EntityCacheEntry> ENTITY_CACHE = new ConcurrentHashMap<>();

    /**
     * The pingwheel class probe runs once, on the first isPingWheelPresent call, and its result is
     * reused after that.
     */
    private static boolean PINGWHEEL_CHECKED = false;
    private static boolean PINGWHEEL_PRESENT = false;

    /**
     * Any failure while reading the config counts as disabled, so every entry point then quietly
     * does nothing.
     */
    private static boolean enabled() {
        try {
            return TeamConfig.COMMON.enableTeamPingSystem.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reading also prunes: a focus whose entity cannot be found or fails m_6084_ is removed
     * together with its seen record.
     */
    @Nullable
    public static UUID getActiveTargetUuid(int teamId) {
        if (!enabled()) return null;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return null;
        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            return null;
        }
        return data.target;
    }

    /**
     * Same resolution and pruning as getActiveTargetUuid, but hands back the resolved entity,
     * which spares callers a second lookup.
     */
    @Nullable
    public static LivingEntity getActiveTargetEntity(int teamId) {
        if (!enabled()) return null;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return null;
        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            return null;
        }
        return entity;
    }

    /**
     * Records a sighting only when the reported entity is the team's current focus, so seeing any
     * other entity never refreshes the unseen timer that mobPingSmart reads.
     */
    public static void noteActiveTargetSeen(int teamId, LivingEntity target, long now) {
        if (!enabled()) return;
        if (teamId <= 0 || target == null) return;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return;
        UUID targetUuid = null;
        try {
            // If the UUID cannot be read, targetUuid stays null and the sighting is dropped by the
            // next check.
            targetUuid = target.m_20148_();
        } catch (Throwable ignored) {
        }
        if (targetUuid == null || !targetUuid.equals(data.target)) return;
        SeenData seen = LAST_SEEN.get(teamId);
        if (seen == null) {
            SeenData sd = new SeenData();
            sd.target = targetUuid;
            sd.lastSeenTick = now;
            LAST_SEEN.put(teamId, sd);
        } else {
            seen.target = targetUuid;
            seen.lastSeenTick = now;
        }
    }

    /**
     * Returns true only when it set a new focus; a focus that exists but no longer resolves is
     * simply overwritten.
     */
    public static boolean mobPing(Mob source, LivingEntity target) {
        if (!enabled()) return false;
        if (source == null || target == null) return false;

        int teamId = TeamManager.getTeamId(source.m_20148_());
        if (teamId <= 0) return false;

        if (!isValidEnemy(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        // Mob pings never override an existing live focus.
        FocusData data = FOCUS.get(teamId);
        LivingEntity current = data == null ? null : findEntityByUuid(data.target, data.dimension);
        if (current != null && current.m_6084_()) {
            return false;
        }

        // The timestamp comes from the source mob's level game time.
        long now = source.m_9236_().m_46467_();
        FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));

        // Marking the new target as seen at once starts its unseen timer from the moment of the
        // ping.
        noteActiveTargetSeen(teamId, target, now);
        TeamOrders.reportThreat(teamId, target, now);

        tryForwardToPingWheel(source, target, teamId);
        return true;
    }

    /**
     * Smart AI Ping: may override an existing MOB focus.
     * Overrides an active player focus only when the config allows it.
     */
    public static boolean mobPingSmart(Mob source, LivingEntity target) {
        // Runs the same team and target checks as mobPing, then, when a live focus already exists,
        // decides whether this mob may replace it.
        if (!enabled()) return false;
        if (source == null || target == null) return false;

        int teamId = TeamManager.getTeamId(source.m_20148_());
        if (teamId <= 0) return false;

        if (!isValidEnemy(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        FocusData data = FOCUS.get(teamId);
        LivingEntity current = data == null ? null : findEntityByUuid(data.target, data.dimension);

        // No current focus -> plain mob ping behavior.
        if (current == null || !current.m_6084_()) {
            long now = source.m_9236_().m_46467_();
            FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));

            noteActiveTargetSeen(teamId, target, now);
            TeamOrders.reportThreat(teamId, target, now);

            tryForwardToPingWheel(source, target, teamId);
            return true;
        }

        // Same target -> no-op.
        try {
            // If either UUID cannot be read, the comparison is skipped and the switch rules below
            // decide.
            if (current.m_20148_().equals(target.m_20148_())) return false;
        } catch (Throwable ignored) {
        }

        // Smart switch settings; player focus is protected unless overriding is allowed.
        boolean enabled = false;
        // These defaults apply when the config cannot be read; with enabled left false, the method
        // then refuses to switch.
        int unseenTicks = 0;
        int maxAgeTicks = 0;
        int cooldownTicks = 0;
        boolean allowOverridePlayer = false;
        try {
            enabled = TeamConfig.COMMON.pingSmartSwitchEnabled.get();
            unseenTicks = TeamConfig.COMMON.pingSmartSwitchUnseenTicks.get();
            maxAgeTicks = TeamConfig.COMMON.pingSmartSwitchMaxAgeTicks.get();
            cooldownTicks = TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get();
            allowOverridePlayer = TeamConfig.COMMON.pingSmartSwitchAllowOverridePlayer.get();
        } catch (Throwable ignored) {
        }
        if (!enabled) return false;

        // data is never null from here on, because current can only be non-null when data was
        // found.
        if (data != null && data.fromPlayer && !allowOverridePlayer) {
            return false;
        }

        long now = source.m_9236_().m_46467_();

        // Cooldown: prevent rapid AI spam switches.
        if (cooldownTicks > 0 && data != null) {
            // Example: with cooldownTicks 40 and the focus set at tick 1000, a call at tick 1030
            // gives 30 < 40 and is refused, while one at tick 1040 continues.
            if (now - data.lastUpdateTick < cooldownTicks) {
                return false;
            }
        }

        // Determine "unseen" based on LAST_SEEN for current target; fall back to focus timestamp.
        long lastSeen = data == null ? now : data.lastUpdateTick;
        SeenData seen = LAST_SEEN.get(teamId);
        if (seen != null && data != null) {
            try {
                if (seen.target != null && seen.target.equals(data.target)) {
                    lastSeen = seen.lastSeenTick;
                }
            } catch (Throwable ignored) {
            }
        }

        // Example: unseenTicks 100, lastSeen 900, now 1000 gives 100 >= 100, so unseenTooLong is
        // true; a value of 0 turns either rule off.
        boolean unseenTooLong = unseenTicks > 0 && (now - lastSeen) >= unseenTicks;
        boolean tooOld = maxAgeTicks > 0 && data != null && (now - data.lastUpdateTick) >= maxAgeTicks;

        if (!unseenTooLong && !tooOld) {
            return false;
        }

        // If the current target is seen by the source, record it and do not switch.
        boolean curSeenBySource = false;
        boolean candSeenBySource = false;
        try {
            // A failed visibility check counts as not seen.
            curSeenBySource = DetectionUtil.isSeenBy(source, current);
        } catch (Throwable ignored) {
        }

        // Recording the sighting resets lastSeen, so a later call from another mob measures a
        // fresh gap.
        if (curSeenBySource) {
            noteActiveTargetSeen(teamId, current, now);
            return false;
        }

        try {
            candSeenBySource = DetectionUtil.isSeenBy(source, target);
        } catch (Throwable ignored) {
        }
        // The mob must be able to see the new candidate itself before it may redirect the team.
        if (!candSeenBySource) {
            return false;
        }

        // If a distance call fails it stays at MAX_VALUE; when both fail, MAX_VALUE + 1.5 is still
        // MAX_VALUE and not smaller, so only unseenTooLong can cause a switch.
        double curDist = Double.MAX_VALUE;
        double candDist = Double.MAX_VALUE;
        try {
            curDist = source.m_20270_(current);
        } catch (Throwable ignored) {
        }
        try {
            candDist = source.m_20270_(target);
        } catch (Throwable ignored) {
        }

        // Only switch if candidate is meaningfully closer (1.5 blocks margin) OR unseen timeout triggered.
        if ((candDist + 1.5D) < curDist || unseenTooLong) {
            FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));

            noteActiveTargetSeen(teamId, target, now);
            TeamOrders.reportThreat(teamId, target, now);

            tryForwardToPingWheel(source, target, teamId);
            return true;
        }

        return false;
    }

    /**
     * Overwrites any existing focus at once and marks it fromPlayer; unlike the mob pings it
     * records no sighting and sends no pingwheel packet.
     */
    public static boolean playerPing(ServerPlayer player, LivingEntity target) {
        if (!enabled()) return false;
        if (player == null || target == null) return false;

        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;

        if (!isValidEnemy(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        // Game time is read from the m_129783_ level of the player's f_8924_ server, not from the
        // target's level.
        long now = player.f_8924_.m_129783_().m_46467_();
        // A seen record left from an earlier target stays in LAST_SEEN but is ignored, because its
        // target differs from the new focus.
        FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), true, now));

        TeamOrders.reportThreat(teamId, target, now);
        return true;
    }

    /**
     * Drops the team's focus when its entity is gone or fails m_6084_, when TeamOrders has no
     * threat for the team, or when that threat is older than the TTL; when disabled it wipes the
     * state of every team.
     */
    public static void clearIfExpired(int teamId, long now) {
        if (!enabled()) {
            FOCUS.clear();
            LAST_SEEN.clear();
            return;
        }
        FocusData data = FOCUS.get(teamId);
        if (data == null) return;
        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            return;
        }
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
        if (threat == null) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            return;
        }
        long ttl = 0L;
        try {
            ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        } catch (Throwable ignored) {
        }
        // Example: ttl 600 with threat.time 1000 keeps the focus at tick 1600 (600 is not > 600)
        // and drops it at tick 1601; a ttl of 0 turns expiry off.
        if (ttl > 0L && (now - threat.time) > ttl) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
        }
    }

    public static void tickCleanup(MinecraftServer server) {
        if (server == null) return;
        if (!enabled()) {
            FOCUS.clear();
            LAST_SEEN.clear();
            return;
        }
        // The lookup cache only serves the tick it was filled in
        ENTITY_CACHE.clear();
        if (FOCUS.isEmpty()) return;
        // One game time, from the server's m_129783_ level, is used for every team in this pass.
        long now = server.m_129783_().m_46467_();
        // Removing entries inside clearIfExpired while iterating is allowed, because
        // ConcurrentHashMap key-set iterators are weakly consistent.
        for (int teamId : FOCUS.keySet()) {
            clearIfExpired(teamId, now);
        }
    }

    /**
     * Rejects targets that fail m_6084_, players matching m_5833_ or m_7500_ or ignored by the
     * revive compat, the team's own and friendly-tagged members, and allied teams not marked
     * secretly hostile.
     */
    private static boolean isValidEnemy(int teamId, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (target instanceof Player player) {
            if (player.m_5833_() || player.m_7500_()) return false;
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(player)) {
                return false;
            }
        }

        // A target team of 0 skips the alliance check and is the only case refused when
        // preventPassiveTargeting is on.
        int targetTeam = TeamManager.getTeamId(target.m_20148_());

        // Entities tagged with -(teamId + 1) are friendly to this team.
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;

        if (targetTeam == teamId) return false;
        // Alliance normally protects the target; a secret hostility between the teams makes it a
        // valid enemy again.
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)) {
            if (!AllianceManager.isSecretHostile(teamId, targetTeam)) {
                return false;
            }
        }

        try {
            if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Returns true for dummy entities, for entities tagged friendly to this team and for the
     * Integer.MIN_VALUE marker; every ping path calls it after isValidEnemy.
     */
    private static boolean isSuppressionDummy(int teamId, LivingEntity target) {
        if (SuppressionDummyUtil.isSuppressionDummy(target)) {
            return true;
        }
        // Additional guard: never treat entities friendly to this team as valid enemies.
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (teamId > 0 && targetTeam == -(teamId + 1)) {
            return true;
        }
        // Integer.MIN_VALUE marks entities that are never ping targets.
        return targetTeam == Integer.MIN_VALUE;
    }

    /**
     * Failures anywhere are swallowed, so a missing or changed pingwheel API only means no packet
     * is sent.
     */
    private static void tryForwardToPingWheel(Mob source, LivingEntity target, int teamId) {
        if (source == null || target == null) return;
        if (!isPingWheelEnabled()) return;
        try {
            MinecraftServer server = source.m_20194_();
            if (server == null) return;
            // The dimension is passed as the hashCode of the level key's m_135782_ value.
            int dimension = source.m_9236_().m_46472_().m_135782_().hashCode();
            Object packet = buildPingWheelPacket(target.m_20182_(), target.m_20148_(), dimension, source.m_20148_());
            if (packet == null) return;

            Class<?> iPlatformCls = Class.forName("nx.pingwheel.common.platform.IPlatformNetworkService");
            // INSTANCE is a static field, so it is read with a null receiver.
            Object instance = iPlatformCls.getField("INSTANCE").get(null);
            if (instance == null) return;

            // The send method is looked up by reflection again on every forward.
            Method sendToClient = iPlatformCls.getMethod("sendToClient",
                    Class.forName("nx.pingwheel.common.network.IPacket"),
                    ServerPlayer.class);

            // Only online players whose team id equals the pinging mob's team receive the packet.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
                sendToClient.invoke(instance, packet, p);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the packet through the public six-argument constructor and returns null when the
     * class or constructor cannot be found or the call throws.
     */
    @Nullable
    private static Object buildPingWheelPacket(Vec3 pos, UUID entityId, int dimension, UUID authorId) {
        try {
            Class<?> pktCls = Class.forName("nx.pingwheel.common.network.PingLocationS2CPacket");
            Constructor<?> ctor = pktCls.getConstructor(String.class, Vec3.class, UUID.class, int.class, int.class, UUID.class);
            return ctor.newInstance("", pos, entityId, 0, dimension, authorId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike enabled(), a config read failure here does not disable the feature; the class probe
     * alone decides.
     */
    private static boolean isPingWheelEnabled() {
        try {
            if (!TeamConfig.COMMON.enablePingWheelIntegration.get()) return false;
        } catch (Throwable ignored) {
        }
        return isPingWheelPresent();
    }

    /**
     * The first call loads both reflected classes; if either is missing, the integration stays off
     * for later calls too.
     */
    private static boolean isPingWheelPresent() {
        if (PINGWHEEL_CHECKED) return PINGWHEEL_PRESENT;
        PINGWHEEL_CHECKED = true;
        try {
            Class.forName("nx.pingwheel.common.network.PingLocationS2CPacket");
            Class.forName("nx.pingwheel.common.platform.IPlatformNetworkService");
            PINGWHEEL_PRESENT = true;
        } catch (Throwable ignored) {
            PINGWHEEL_PRESENT = false;
        }
        return PINGWHEEL_PRESENT;
    }

    /**
     * Looks in three stages: the same-tick cache, then the hinted dimension, then every level;
     * each hit refreshes both caches, and no match or any exception gives null, which callers
     * treat as a dead target.
     */
    @Nullable
    private static LivingEntity findEntityByUuid(UUID uuid, @Nullable ResourceKey<Level> dimensionHint) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;

            long now = server.m_129921_();

            EntityCacheEntry ce = ENTITY_CACHE.get(uuid);
            // A cached entity is reused only within the same server tick and only if it still
            // passes m_6084_; otherwise a new lookup runs.
            if (ce != null && ce.lastTick == now) {
                LivingEntity cached = ce.ref == null ? null : ce.ref.get();
                if (cached != null && cached.m_6084_()) return cached;
            }

            // A hint from the caller wins; the Perf hint cache is consulted only without one and
            // only when its TTL is positive.
            ResourceKey<Level> perfHint = dimensionHint;
            try {
                if (perfHint == null
                        && TeamConfig.COMMON.perfEnabled.get()
                        && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                    int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                    int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                    if (ttlTicks > 0) {
                        perfHint = Perf.cacheGet(
                                "uuid_dimension_hint",
                                uuid.toString(),
                                ttlTicks,
                                maxEntries,
                                () -> null);
                    }
                }
            } catch (Throwable ignored) {
            }

            if (perfHint != null) {
                try {
                    // If the hinted level does not hold the entity, the code falls through to the
                    // full scan below.
                    ServerLevel level = server.m_129880_(perfHint);
                    if (level != null) {
                        Entity entity = level.m_8791_(uuid);
                        if (entity instanceof LivingEntity living) {
                            // An existing cache entry is reused and overwritten rather than
                            // replaced.
                            EntityCacheEntry nce = (ce == null) ? new EntityCacheEntry() : ce;
                            nce.dimension = level.m_46472_();
                            nce.ref = new WeakReference<>(living);
                            nce.lastTick = now;
                            ENTITY_CACHE.put(uuid, nce);

                            try {
                                if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                                    int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                                    int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                                    if (ttlTicks > 0) {
                                        Perf.cachePut("uuid_dimension_hint", uuid.toString(), ttlTicks, maxEntries, level.m_46472_());
                                    }
                                }
                            } catch (Throwable ignored) {
                            }

                            return living;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // The full scan returns the first level, in m_129785_ order, that holds a living
            // entity with this UUID.
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living) {
                    EntityCacheEntry nce = (ce == null) ? new EntityCacheEntry() : ce;
                    nce.dimension = level.m_46472_();
                    nce.ref = new WeakReference<>(living);
                    nce.lastTick = now;
                    ENTITY_CACHE.put(uuid, nce);

                    try {
                        if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                            int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                            int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                            if (ttlTicks > 0) {
                                Perf.cachePut("uuid_dimension_hint", uuid.toString(), ttlTicks, maxEntries, level.m_46472_());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    return living;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
