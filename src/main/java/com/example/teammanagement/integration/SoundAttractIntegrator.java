/*
 * Links team state to the SA classes through reflection and installs role-based team AI goals on
 * mobs. initReflection has to run first: it sets the present flag and caches the reflected
 * classes, methods and fields. setDeserter, pushOurMappingIntoSA and notifyRaidMessages then read
 * those handles and stop before touching SA's data when one they need is null.
 * pushOurMappingIntoSA rebuilds SA's per-world leader, member and edge maps from the team map, and
 * records which mob stands in for a player leader, a mapping notifyRaidMessages uses to route raid
 * chat to that player. ensureGoalsFor adds goals by role and checks each goal class first, so
 * repeat calls do not duplicate goals; onEntityJoinLevel copies a mob's tm_role tag into sat:role.
 */
package com.example.teammanagement.integration;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.DownedCrawlToCoverGoal;
import com.example.teammanagement.ai.DownedReviveAllyGoal;
import com.example.teammanagement.ai.EdgeClearReportGoal;
import com.example.teammanagement.ai.EdgeReportThreatGoal;
import com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal;
import com.example.teammanagement.ai.LookAtSoundGoal;
import com.example.teammanagement.ai.MobLeaderDirectiveGoal;
import com.example.teammanagement.ai.TeamAmbushGoal;
import com.example.teammanagement.ai.TeamEnemyTargetGoal;
import com.example.teammanagement.ai.TeamFearSuppressionGoal;
import com.example.teammanagement.ai.TeamFocusTargetGoal;
import com.example.teammanagement.ai.TeamLookoutGoal;
import com.example.teammanagement.ai.TeamMarchGoal;
import com.example.teammanagement.ai.TeamOnslaughtGoal;
import com.example.teammanagement.ai.TeamPincerGoal;
import com.example.teammanagement.ai.TeamRegroupGoal;
import com.example.teammanagement.ai.TeamRetreatGoal;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.ai.TeamTriangulationGoal;
import com.example.teammanagement.ai.WorldBorderNudgeGoal;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * All members are static, so the reflected handles, caches and message-dedupe sets are shared by
 * every level and every call; the maps and sets that change at runtime are concurrent collections.
 */
public final class SoundAttractIntegrator {

    // ===== detection & cached members =====
    private static boolean present = false;

    /**
     * Loaded first in initReflection; whether this one Class.forName succeeds is the only thing
     * that decides the present flag.
     */
    private static Class<?> saEventsClass;
    /**
     * Stays null when the field is not found, because that lookup's failure is ignored without any
     * logging.
     */
    private static Field fInitialDelayHasPassed; // boolean

    private static Class<?> saGroupManagerClass;
    /**
     * Looked up with the Mob class, loaded by name, as its single parameter type; it stays null on
     * any failure, which is ignored silently.
     */
    private static Method mPromoteDeserter;
    // MobGroupManager.getData(ResourceLocation) returns the per-world data holder
    private static Method mGetData; // getData(ResourceLocation)
    /**
     * pfUuidToLeader, pfLeaders, pfLastEdgeMobMap and pfDeserterUuids are all read from the same
     * PerWorldData object that mGetData returns; pushOurMappingIntoSA needs all four non-null,
     * while setDeserter needs only the deserter set.
     */
    private static Field pfUuidToLeader; // Map<UUID, Mob>
    private static Field pfLeaders;      // List<WeakReference<Mob>>
    private static Field pfLastEdgeMobMap; // Map<Mob, Set<Mob>>

    /**
     * Unlike the other three collections, this set is never cleared by this class; entries are
     * only added or removed one UUID at a time.
     */
    private static Field pfDeserterUuids; // Set<UUID>

    /**
     * notifyRaidMessages reads nothing unless this class and the five raid fields below are all
     * non-null.
     */
    private static Class<?> saRaidManagerClass;
    private static Field pfRaidData; // Map<ResourceLocation, PerWorldData>
    // reflect MobRaidManager.PerWorldData internals
    private static Class<?> saRaidPerWorldDataClass;
    private static Field pfLeaderToRaid; // Map<Mob, Raid>

    private static Class<?> saRaidClass;
    /**
     * Read as BlockPos, int and boolean in that order; a stored value of another type makes the
     * casts in notifyRaidMessages throw.
     */
    private static Field pfRaidTarget;
    private static Field pfRaidTicksRemaining;
    private static Field pfRaidAdvancing;

    // mapping from proxy Mob UUID -> player leader UUID (for messaging)
    private static final ConcurrentHashMap<UUID, UUID> proxyLeaderToPlayerLeader = new ConcurrentHashMap<>();
    // dedupe one-time messages per raid phase
    private static final Set<UUID> notifiedScheduled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds leader mob UUIDs that have already received the advancing message; as with the
     * scheduled set, an entry lasts until its leader drops out of the raid map.
     */
    private static final Set<UUID> notifiedAdvancing = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Only a ClassNotFoundException from the first Class.forName marks SA absent. Every later
     * lookup sits in its own try, so a missing method or field just leaves its handle null while
     * present still becomes true.
     */
    public static void initReflection() {
        try {
            // --- Event class to flip initialDelayHasPassed quickly ---
            saEventsClass = Class.forName("com.example.soundattract.event.SoundAttractionEvents");
            try {
                // setAccessible is needed because getDeclaredField also returns private fields,
                // which reflection cannot read or write otherwise.
                fInitialDelayHasPassed = saEventsClass.getDeclaredField("initialDelayHasPassed");
                fInitialDelayHasPassed.setAccessible(true);
            } catch (Throwable ignored) {}

            // --- MobGroupManager: promotion method + our data maps ---
            try {
                // A failure here, including ClassNotFoundException, is caught by the inner
                // Throwable handler below, so it cannot clear the present flag.
                saGroupManagerClass = Class.forName("com.example.soundattract.ai.MobGroupManager");
                // promoteToDeserter(Mob)
                try {
                    mPromoteDeserter = saGroupManagerClass.getDeclaredMethod("promoteToDeserter", Class.forName("net.minecraft.world.entity.Mob"));
                    mPromoteDeserter.setAccessible(true);
                } catch (Throwable ignored) {}
                // getData(ResourceLocation), if available
                try {
                    // Matched by the exact parameter type ResourceLocation; later calls invoke it
                    // with a null receiver, so a match only works if the method is static.
                    mGetData = saGroupManagerClass.getDeclaredMethod("getData", ResourceLocation.class);
                    mGetData.setAccessible(true);
                } catch (Throwable t) {
                    // Only this lookup and the two handlers below log, at debug level; failures
                    // for promoteToDeserter and initialDelayHasPassed leave no trace.
                    TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager.getData: {}", t.toString());
                }
                // inner PerWorldData fields
                try {
                    // find inner class PerWorldData by name
                    Class<?> perWorldDataCls = null;
                    // The nested class is matched by its simple name among the declared member
                    // classes, so no binary name in the Outer$Inner form has to be built.
                    for (Class<?> inner : saGroupManagerClass.getDeclaredClasses()) {
                        if (inner.getSimpleName().equals("PerWorldData")) { perWorldDataCls = inner; break; }
                    }
                    if (perWorldDataCls != null) {
                        // Fields resolve in order. If lastEdgeMobMap is missing, for example,
                        // uuidToLeader and leaders stay resolved while lastEdgeMobMap and
                        // deserterUuids stay null, which makes both pushOurMappingIntoSA and
                        // setDeserter return early.
                        pfUuidToLeader = perWorldDataCls.getDeclaredField("uuidToLeader");
                        pfUuidToLeader.setAccessible(true);
                        pfLeaders = perWorldDataCls.getDeclaredField("leaders");
                        pfLeaders.setAccessible(true);
                        pfLastEdgeMobMap = perWorldDataCls.getDeclaredField("lastEdgeMobMap");
                        pfLastEdgeMobMap.setAccessible(true);
                        pfDeserterUuids = perWorldDataCls.getDeclaredField("deserterUuids");
                        pfDeserterUuids.setAccessible(true);
                    }
                } catch (Throwable t) {
                    TeamManagementMod.LOGGER.debug("[TeamManagement] Could not access SA MobGroupManager.PerWorldData fields: {}", t.toString());
                }
            } catch (Throwable t) {
                TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager or its methods: {}", t.toString());
            }

            // Reached whenever the event class loaded, however many of the nested lookups
            // succeeded.
            present = true;
            TeamManagementMod.LOGGER.info("[TeamManagement] Detected Sound Attract; integration enabled.");
        } catch (ClassNotFoundException e) {
            // Errors from that first load other than ClassNotFoundException are not caught here
            // and reach the caller.
            present = false;
            TeamManagementMod.LOGGER.warn("[TeamManagement] Sound Attract not found. Running with fallback integration.");
        }
    }

    // Set/clear authoritative deserter state in SA's deserterUuids set for a mob in a level
    public static void setDeserter(ServerLevel level, Mob mob, boolean deserter) {
        // Changes SA's live set in place, so anything holding that same set sees the change;
        // adding a UUID already present or removing one that is absent changes nothing.
        if (!present) return;
        if (level == null || mob == null) return;
        try {
            if (mGetData == null || pfDeserterUuids == null) return;
            // The data holder is fetched again on every call; any exception from the invoke, the
            // field read or the set operation is swallowed, so the call fails silently.
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            @SuppressWarnings("unchecked")
            Set<UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);
            if (deserterUuids == null) return;
            if (deserter) {
                deserterUuids.add(mob.m_20148_());
            } else {
                deserterUuids.remove(mob.m_20148_());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Registered at highest priority, and receiveCanceled makes the bus call it even for an event
     * another listener has canceled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!present) return;

    }

    // --- Raid messaging glue ---
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!present) return;
        // Level tick events fire in a START and an END phase; keeping only END handles each level
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The pattern binding both narrows to the server-side level type and skips client levels.
        if (!(event.level instanceof ServerLevel level)) return;
    }

    /**
     * Sends each player who leads through a proxy mob one chat message when their raid is
     * scheduled and one when it begins advancing. It walks from the static raid data map to this
     * level's entry and then to the leader-to-raid map, and any null along the way ends the call.
     * Reflection and cast errors propagate to the caller through throws Exception.
     */
    @SuppressWarnings("unchecked")
    private static void notifyRaidMessages(ServerLevel level) throws Exception {
        if (saRaidManagerClass == null || pfRaidData == null || pfLeaderToRaid == null || pfRaidTarget == null || pfRaidTicksRemaining == null || pfRaidAdvancing == null) return;
        // get(null) reads a static field; if the field were an instance field this read would
        // throw.
        Map<ResourceLocation, Object> data = (Map<ResourceLocation, Object>) pfRaidData.get(null);
        if (data == null) return;
        // Keyed by the same level id that setDeserter and pushOurMappingIntoSA pass to getData.
        Object perWorldData = data.get(level.m_46472_().m_135782_());
        if (perWorldData == null) return;
        Map<Mob, Object> leaderToRaid = (Map<Mob, Object>) pfLeaderToRaid.get(perWorldData);
        if (leaderToRaid == null) return;

        // Build a quick set of currently-active leaders for cleanup at end
        Set<UUID> currentLeaders = new HashSet<>();

        for (Map.Entry<Mob, Object> e : leaderToRaid.entrySet()) {
            Mob leader = e.getKey();
            if (leader == null) continue;
            // Each non-null leader is recorded before any of the skips below, so leaders without a
            // raid, a proxy mapping or an online player still keep their notification flags in the
            // cleanup.
            currentLeaders.add(leader.m_20148_());
            Object raid = e.getValue();
            if (raid == null) continue;
            BlockPos target = (BlockPos) pfRaidTarget.get(raid);
            // These are unboxing casts: a null stored value throws here and ends the whole pass.
            int ticksRemaining = (int) pfRaidTicksRemaining.get(raid);
            boolean advancing = (boolean) pfRaidAdvancing.get(raid);

            // If this "leader" mob is a proxy for a player, send messages to that player
            UUID playerLeader = proxyLeaderToPlayerLeader.get(leader.m_20148_());
            // Raids led by plain mobs stop here; only mobs registered as player proxies by
            // pushOurMappingIntoSA produce messages.
            if (playerLeader == null) continue;

            MinecraftServer server = level.m_7654_();
            ServerPlayer sp = null;
            // A linear scan of the server's ServerPlayer collection by UUID. When the player is
            // not found, no flag is set, so the message still goes out on a later pass that finds
            // them while the raid is in the same phase.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_20148_().equals(playerLeader)) { sp = p; break; }
            }
            if (sp == null) continue;

            // Scheduled means ticks remain and the raid is not advancing yet; for example, 130
            // remaining ticks give 130 / 20 = 6 seconds, because integer division drops the
            // fraction.
            if (ticksRemaining > 0 && !advancing) {
                // Set.add returns true only the first time, so each leader gets the message once
                // until the cleanup drops its UUID.
                if (notifiedScheduled.add(leader.m_20148_())) {
                    int secs = Math.max(0, ticksRemaining / 20);
                    sp.m_5661_(Component.m_237113_(String.format("[Raid] Scheduled at %d %d %d in %ds", target.m_123341_(), target.m_123342_(), target.m_123343_(), secs))
                      .m_130940_(ChatFormatting.GRAY), true);
                }
            }
            // Checked separately from the scheduled case, so a raid first seen while already
            // advancing gets only the GO message.
            if (advancing) {
                if (notifiedAdvancing.add(leader.m_20148_())) {
                    sp.m_5661_(Component.m_237113_(String.format("[Raid] GO to %d %d %d", target.m_123341_(), target.m_123342_(), target.m_123343_()))
                      .m_130940_(ChatFormatting.GOLD), true);
                }
            }
        }

        // Drop notification state for leaders that no longer have an active raid
        notifiedScheduled.removeIf(uuid -> !currentLeaders.contains(uuid));
        // Removing the UUIDs of leaders missing from the map on this pass lets a later raid by the
        // same mob trigger both messages again.
        notifiedAdvancing.removeIf(uuid -> !currentLeaders.contains(uuid));
    }

    // --- Mapping glue: push our team state into SA for this level ---
    @SuppressWarnings("unchecked")
    public static void pushOurMappingIntoSA(ServerLevel level,
                                            Map<Integer, TeamManager.TeamInfo> teams,
                                            Map<UUID, TeamRole> memberRole) {
        // A null or empty role map returns before anything is cleared, so the proxy map and SA's
        // data stay as they were.
        if (memberRole == null || memberRole.isEmpty()) return;
        // Reset proxy leader cache to reflect current mapping
        proxyLeaderToPlayerLeader.clear();
            // Mirror our roles into PersistentData under SA's role key
    for (var e : memberRole.entrySet()) {
            // The proxy map was cleared just above and the role tags are written here, both before
            // the present check, so they happen even with SA absent; UUIDs that do not resolve to
            // a LivingEntity in this level are skipped.
            var ent = level.m_8791_(e.getKey());
            if (ent instanceof LivingEntity le) {
        try {
                    // A null role falls back to MEMBER's tag; an exception for one entity skips
                    // only that entity.
                    String tagRole = (e.getValue() == null ? TeamRole.MEMBER : e.getValue()).tag;
                    CompoundTag tag = le.getPersistentData();
            tag.m_128359_("sat:role", tagRole);
                } catch (Throwable ignored) {}
            }
        }
        try {
            // getData and all four fields must have resolved; otherwise SA's maps are left
            // untouched, though the role tags above are already written.
            if (!present ||
                    mGetData == null ||
                    pfUuidToLeader == null || pfLeaders == null || pfLastEdgeMobMap == null || pfDeserterUuids == null) {
                return;
            }

            // Each reflective read returns SA's own live collections, which are cleared and
            // refilled in place below.
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            Map<UUID, Mob> uuidToLeader = (Map<UUID, Mob>) pfUuidToLeader.get(perWorldData);
            List<WeakReference<Mob>> leaders = (List<WeakReference<Mob>>) pfLeaders.get(perWorldData);
            Map<Mob, Set<Mob>> lastEdgeMobMap = (Map<Mob, Set<Mob>>) pfLastEdgeMobMap.get(perWorldData);
            Set<UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);

            // uuidToLeader, leaders and lastEdgeMobMap are rebuilt from scratch, but deserterUuids
            // is not cleared: it only loses the UUIDs of team members found below.
            if (uuidToLeader != null) uuidToLeader.clear();
            if (leaders != null) leaders.clear();
            if (lastEdgeMobMap != null) lastEdgeMobMap.clear();

            // Any exception inside this loop ends it through the outer catch, which leaves SA's
            // maps holding only the teams processed so far.
            for (TeamManager.TeamInfo t : teams.values()) {
                if (t.leader == null) continue;
                // Determine leader entity; if player, we will attach proxy leader among team mobs
                Entity leaderEntityRaw = level.m_8791_(t.leader);
                Mob leaderMob = null;
                UUID playerLeaderUuid = null;
                // A mob leader is used directly. For a player leader, the first member in
                // t.members iteration order that resolves to a Mob becomes the proxy; with members
                // [A, B, C] where A does not resolve to a Mob, B becomes the proxy and B's UUID
                // maps to the player.
                if (leaderEntityRaw instanceof Mob lm) {
                    leaderMob = lm;
                } else if (leaderEntityRaw instanceof Player pl) {
                    playerLeaderUuid = pl.m_20148_();
                    // Find a proxy leader among mobs: choose first member mob
                    for (UUID mid : t.members) {
                        Entity e = level.m_8791_(mid);
                        if (e instanceof Mob m) { leaderMob = m; break; }
                    }
                    if (leaderMob != null) {
                        proxyLeaderToPlayerLeader.put(leaderMob.m_20148_(), playerLeaderUuid);
                    }
                }
                // A team is skipped entirely, and its members get no leader mapping, when the
                // leader resolves to neither a Mob nor a Player, or when a player-led team has no
                // member that resolves to a Mob.
                if (leaderMob == null) continue;

                // add to leaders list (avoid duplicates)
                boolean alreadyLeader = false;
                // Compared by reference through each WeakReference; a cleared reference returns
                // null and never matches, so the same mob is added only once even when two teams
                // resolve to it.
                for (WeakReference<Mob> ref : leaders) {
                    Mob m = ref.get();
                    if (m == leaderMob) { alreadyLeader = true; break; }
                }
                if (!alreadyLeader) leaders.add(new WeakReference<>(leaderMob));

                // map all team mobs to this leader and clear their deserter flag
                for (UUID mid : t.members) {
                    Entity e = level.m_8791_(mid);
                    if (e instanceof Mob m) {
                        // Every member that resolves to a Mob, including the leader itself if it
                        // is listed in members, maps to leaderMob and is removed from the deserter
                        // set.
                        uuidToLeader.put(mid, leaderMob);
                        deserterUuids.remove(mid);
                    }
                }

                // edge set for last positions tracking
                Set<Mob> edges = new HashSet<>();
                // Only edge UUIDs that resolve to Mobs go into the set; put replaces any set
                // already stored for this leaderMob, so when two teams share a leader mob the
                // later team's edges win.
                for (UUID eid : t.edges) {
                    Entity e = level.m_8791_(eid);
                    if (e instanceof Mob m) edges.add(m);
                }
                lastEdgeMobMap.put(leaderMob, edges);
            }
        } catch (Throwable ignored) {
        }
    }

    // --- Goal injection (for existing mobs and idempotent re-adds) ---
    public static void ensureGoalsFor(LivingEntity entity, TeamRole role) {
        // With SA absent, team mobs get only the downed crawl and revive goals and nothing else;
        // the warning is logged once per class lifetime through the flag declared further down.
        if (!present) {
            if (!tm_warnedSaAbsentEnsureGoals) {
                tm_warnedSaAbsentEnsureGoals = true;
                TeamManagementMod.LOGGER.warn("[TeamManagement] ensureGoalsFor called but Sound Attract not present for {}", entity.m_7755_().getString());
            }
            // Minimal fallback: if this is a mob on a team, still add downed goals so members crawl and allies revive
            if (entity instanceof Mob mob) {
                try {
                    // NoAI mobs return before any goal is touched.
                    if (mob.m_21525_()) return; // skip NoAI mobs
                    int teamId = TeamManager.getTeamId(mob.m_20148_());
                    // A team id of zero or below means the mob is not on a team, so it gets
                    // nothing.
                    if (teamId <= 0) return;
                    // Priorities: crawl 0, revive -1
                    final boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, DownedCrawlToCoverGoal.class);
                    // Revive goes at -1, below crawl's 0; GoalSelector ranks lower numbers ahead
                    // of higher ones.
                    if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new DownedCrawlToCoverGoal(mob));
                    // Re-add DownedReviveAllyGoal at priority -1 if it sits at another priority
                    final boolean hasRevive = tm_hasGoal(mob.f_21345_, DownedReviveAllyGoal.class);
                    if (hasRevive) {
                        try {
                            // Remove existing if it was added at anything other than -1
                            Goal rem = null; int prio = Integer.MAX_VALUE;
                            // Only the first DownedReviveAllyGoal found is checked: one sitting at
                            // priority 1, say, is removed and a new instance is added at -1, while
                            // one already at -1 is left alone.
                            for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (g instanceof DownedReviveAllyGoal) { rem = g; prio = w.m_26012_(); break; } }
                            if (rem != null && prio != -1) { mob.f_21345_.m_25363_(rem); mob.f_21345_.m_25352_(-1, new DownedReviveAllyGoal(mob)); }
                        } catch (Throwable ignored) {}
                    } else {
                        mob.f_21345_.m_25352_(-1, new DownedReviveAllyGoal(mob));
                    }
                } catch (Throwable ignored) {}
            }
            return;
        }
        if (!(entity instanceof Mob mob)) return;
        if (mob.m_21525_()) return; // skip NoAI mobs
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return; // only team mobs!

        try {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[TeamManagement] Adding goals for {} (role: {})", 
                    entity.m_7755_().getString(), role);
            }
        } catch (Throwable ignored) {}

        try {
            // Both SA config values are read reflectively on each call, with no caching; speed
            // feeds every goal built by addGoal and defaults to 1.15, and smartEdge decides member
            // attraction and defaults to false.
            double speed = getSaMobMoveSpeed();
            boolean smartEdge = isSaEdgeSmart();

            // Priority 0: Downed crawl
            final boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, DownedCrawlToCoverGoal.class);
            // Crawl, revive and border nudge are added before the role branches, so each team mob
            // that gets this far has them, deserters included.
            if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new DownedCrawlToCoverGoal(mob));
            // Downed: replace DownedReviveAllyGoal to ensure priority -1 even if added earlier at another priority
            final boolean hasRevive = tm_hasGoal(mob.f_21345_, DownedReviveAllyGoal.class);
            if (hasRevive) {
                try {
                    Goal rem = null; int prio = Integer.MAX_VALUE;
                    for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (g instanceof DownedReviveAllyGoal) { rem = g; prio = w.m_26012_(); break; } }
                    if (rem != null && prio != -1) { mob.f_21345_.m_25363_(rem); mob.f_21345_.m_25352_(-1, new DownedReviveAllyGoal(mob)); }
                } catch (Throwable ignored) {}
            } else {
                mob.f_21345_.m_25352_(-1, new DownedReviveAllyGoal(mob));
            }
            
            // Priority 1: World border nudge (keeps mobs in bounds)
            final boolean hasBorderNudge = tm_hasGoal(mob.f_21345_, WorldBorderNudgeGoal.class);
            if (!hasBorderNudge) {
                // The border nudge takes this fixed speed rather than the SA move speed used by
                // addGoal.
                final double borderBaseSpeed = 1.0; // fixed base speed
                mob.f_21345_.m_25352_(1, new WorldBorderNudgeGoal(mob, borderBaseSpeed));
            }

            // helper to add SA goals by class name constructor (mob, double)
            BiConsumer<String, Integer> addGoal = (className, priority) -> {
                try {
                    // addGoal builds an SA goal by class name through a public (Mob, double)
                    // constructor and the shared speed. A missing class, a missing constructor or
                    // an existing goal of that class each turn it into a silent no-op, and both
                    // lookups are cached, misses included, so a class that failed to load is not
                    // tried again.
                    var oc = tm_resolveGoalClass(className);
                    if (oc.isEmpty()) return;
                    var clazz = oc.get();
                    // skip if a goal of this class is already present
                    final boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                    if (exists) return;
                    var ctorOpt = tm_resolveMobSpeedCtor(clazz);
                    if (ctorOpt.isEmpty()) return;
                    // newInstance receives the mob and the boxed speed; a result that is not a
                    // Goal is dropped.
                    Object goal = ctorOpt.get().newInstance(mob, speed);
                    if (goal instanceof Goal g) mob.f_21345_.m_25352_(priority, g);
                } catch (Throwable ignored) {}
            };

            // The deserter branch always returns, so deserters skip the shared flee, target,
            // regroup and order goals that the other roles get after the branches.
            if (role == TeamRole.DESERTER) {
                // HARD DISABLE all team goals for deserters
                try {
                    // Matching goals are collected first and removed afterwards, because removing
                    // from the selector's goal set while iterating it can throw
                    // ConcurrentModificationException.
                    List<Goal> toRemove = new ArrayList<>();
                    for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                        Goal g = w.m_26015_();
                        if (g instanceof TeamSuppressionGoal
                        || g instanceof TeamRetreatGoal
                        || g instanceof TeamOnslaughtGoal
                        || g instanceof TeamAmbushGoal
                        || g instanceof TeamPincerGoal
                        || g instanceof TeamMarchGoal
                        || g instanceof TeamLookoutGoal
                        || g instanceof TeamRegroupGoal
            || g instanceof TeamFearSuppressionGoal
                        || g instanceof MobLeaderDirectiveGoal
                        || g instanceof EdgeReportThreatGoal
                        || g instanceof EdgeClearReportGoal
                        || g instanceof FallbackFleeUnseenAttackerGoal
                        || g instanceof TeamTriangulationGoal) {
                            toRemove.add(g);
                        }
                    }
                    for (Goal g : toRemove) mob.f_21345_.m_25363_(g);
                } catch (Throwable ignored) {}
                // Also hard-disable team targeting for deserters
                try {
                    List<Goal> toRemoveTargets = new ArrayList<>();
                    // Only the two team targeting goals are removed from this second selector; any
                    // other target goals stay.
                    for (WrappedGoal w : mob.f_21346_.m_148105_()) {
                        Goal g = w.m_26015_();
                        if (g instanceof TeamEnemyTargetGoal || g instanceof TeamFocusTargetGoal) toRemoveTargets.add(g);
                    }
                    for (Goal g : toRemoveTargets) mob.f_21346_.m_25363_(g);
                } catch (Throwable ignored) {}
                // If configured, add nothing further
                boolean disable = false;
                // If the config read fails, disable stays false and the flee goals are still
                // added.
                try { disable = TeamConfig.COMMON.deserterDisableTeamGoals.get(); } catch (Throwable ignored) {}
                if (disable) return;
                // Otherwise add only the flee-from-unseen-attacker goals
                try {
            String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
            Optional<Class<?>> oc = tm_resolveGoalClass(cn);
            if (oc.isPresent()) {
                var clazz = oc.get();
                final boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                if (!exists) {
                    // Uses its own configured flee speed, not the SA move speed that addGoal uses.
                    double fleeSpeed = TeamConfig.COMMON.saFleeFromUnseenSpeed.get();
                    var ctorOpt = tm_resolveMobSpeedCtor(clazz);
                    if (ctorOpt.isPresent()) {
                        Object goal = ctorOpt.get().newInstance(mob, fleeSpeed);
                        if (goal instanceof Goal g) mob.f_21345_.m_25352_(2, g);
                    }
                }
            }
                } catch (Throwable ignored) {}
                // Add our fallback flee without relying on SA
                boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, FallbackFleeUnseenAttackerGoal.class);
                // FallbackFleeUnseenAttackerGoal is in the removal list above, so when disable is
                // false it is removed and then added again as a fresh instance at priority 2.
                if (!hasFallbackFlee) {
                    double fbSpeed = TeamConfig.COMMON.fallbackFleeSpeed.get();
                    mob.f_21345_.m_25352_(2, new FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
                }
                return;
            } else if (role == TeamRole.LEADER) {
                // Leaders get SA's leader attraction at 6 and, with orders on, suppression at 0,
                // directive at 3 and triangulation at 6; the shared block after the branches then
                // adds their remaining order goals.
                addGoal.accept("com.example.soundattract.ai.LeaderAttractionGoal", 6);
                
                // Add supervisor/manager goals for LEADER
                if (TeamConfig.COMMON.ordersEnabled.get()) {
                    final boolean hasSuppressionLeader = tm_hasGoal(mob.f_21345_, TeamSuppressionGoal.class);
                    if (!hasSuppressionLeader) {
                        mob.f_21345_.m_25352_(0, new TeamSuppressionGoal(mob));
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to LEADER {} (priority 0)", entity.m_7755_().getString());
                        }
                    }
                    final boolean hasMobLeaderDirective = tm_hasGoal(mob.f_21345_, MobLeaderDirectiveGoal.class);
                    if (!hasMobLeaderDirective) mob.f_21345_.m_25352_(3, new MobLeaderDirectiveGoal(mob));
                    // Add triangulation goal (lead clears opposite triangle)
                    final boolean hasTriang = tm_hasGoal(mob.f_21345_, TeamTriangulationGoal.class);
                    if (!hasTriang) {
                        mob.f_21345_.m_25352_(6, new TeamTriangulationGoal(mob));
                    }
                }
        } else if (role == TeamRole.EDGE) {
                // realLeaderMode picks the full edge setup; without it, an edge gets only
                // follow-leader at 5 and the relay at 1 from the else branch further down.
                if (TeamConfig.COMMON.realLeaderMode.get()) {
                // Explicitly follow the team leader (priority 5)
                addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                // If leader is a player, send edge reports back to the player
                LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
                // The leader's type decides how reports flow: with a player leader the relay goal
                // is removed and reports go to the player, while a mob leader gets the relay added
                // instead.
                boolean leaderIsPlayer = (leaderEnt instanceof Player);
                if (leaderIsPlayer) {
                    // Remove FollowerEdgeRelay if attached (we report directly to the player)
                    try {
                        var oc = tm_resolveGoalClass("com.example.soundattract.ai.FollowerEdgeRelayGoal");
                        if (oc.isPresent()) {
                            var clazz = oc.get();
                            Goal rem = null;
                            // Only the first goal matching the relay class is removed.
                            for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (clazz.isInstance(g)) { rem = g; break; } }
                            if (rem != null) mob.f_21345_.m_25363_(rem);
                        }
                    } catch (Throwable ignored) {}
                    // Add EdgeReportThreatGoal (announce threats to player) and EdgeClearReportGoal (simple scout to sound + report)
                    if (TeamConfig.COMMON.edgeReportEnabled.get()) {
                        final boolean existsER = tm_hasGoal(mob.f_21345_, EdgeReportThreatGoal.class);
                        if (!existsER) mob.f_21345_.m_25352_(0, new EdgeReportThreatGoal(mob));
                    }
                        // This check sits inside the player-leader branch but outside the
                        // edgeReportEnabled check, so scouting is added even when threat reports
                        // are off.
                        if (TeamConfig.COMMON.edgeScoutToSound.get()) {
                            // Use SA AttractionGoal to actually move towards sound
                            addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                            final boolean existsClear = tm_hasGoal(mob.f_21345_, EdgeClearReportGoal.class);
                            if (!existsClear) mob.f_21345_.m_25352_(5, new EdgeClearReportGoal(mob));
                        }
                } else {
                    // Leader is a mob: relay edge reports through SA; scout to sound when enabled
                    addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
            if (TeamConfig.COMMON.edgeScoutToSound.get()) {
                        addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                    }
                }
        // Add fear-based retreat suppression for edges regardless of orders
        final boolean hasFearSuppressEdge = tm_hasGoal(mob.f_21345_, TeamFearSuppressionGoal.class);
        // Added for these edges whether or not orders are enabled.
        if (!hasFearSuppressEdge) mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));
                    // Add supervisor/manager goals
                    if (TeamConfig.COMMON.ordersEnabled.get()) {
                        // Edge priorities differ from members: onslaught at 2, ambush, pincer and
                        // march at 3, and suppression at 0; lookout is added only here, so only
                        // these edges receive it.
                        final boolean hasRetreat = tm_hasGoal(mob.f_21345_, TeamRetreatGoal.class);
                        if (!hasRetreat) mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                        final boolean hasLookout = tm_hasGoal(mob.f_21345_, TeamLookoutGoal.class);
                        if (!hasLookout) mob.f_21345_.m_25352_(0, new TeamLookoutGoal(mob));
                        final boolean hasOnslaught = tm_hasGoal(mob.f_21345_, TeamOnslaughtGoal.class);
                        if (!hasOnslaught) mob.f_21345_.m_25352_(2, new TeamOnslaughtGoal(mob));
                        final boolean hasAmbush = tm_hasGoal(mob.f_21345_, TeamAmbushGoal.class);
                        if (!hasAmbush) mob.f_21345_.m_25352_(3, new TeamAmbushGoal(mob));
                        final boolean hasPincer = tm_hasGoal(mob.f_21345_, TeamPincerGoal.class);
                        if (!hasPincer) mob.f_21345_.m_25352_(3, new TeamPincerGoal(mob));
                        final boolean hasMarch = tm_hasGoal(mob.f_21345_, TeamMarchGoal.class);
                        if (!hasMarch) mob.f_21345_.m_25352_(3, new TeamMarchGoal(mob));
                        final boolean hasSuppression = tm_hasGoal(mob.f_21345_, TeamSuppressionGoal.class);
                        if (!hasSuppression) {
                            mob.f_21345_.m_25352_(0, new TeamSuppressionGoal(mob));
                            if (TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)", entity.m_7755_().getString());
                            }
                            // Debug: dump the resulting goal priorities
                            if (TeamConfig.COMMON.debug.get()) {
                                // Dumps every goal in the selector with its priority, and only
                                // when suppression was newly added, so a repeat call logs nothing.
                                Set<WrappedGoal> goals = mob.f_21345_.m_148105_();
                                TeamManagementMod.LOGGER.info("[TeamManagement] {} goal priorities:", entity.m_7755_().getString());
                                for (WrappedGoal wg : goals) {
                                    TeamManagementMod.LOGGER.info("[TeamManagement]   Priority {}: {}", wg.m_26012_(), wg.m_26015_().getClass().getSimpleName());
                                }
                            }
                        }
                    }
                    // Edges take regroup here because the shared regroup below is limited to
                    // non-edge roles.
                    if (TeamConfig.COMMON.regroupEnabled.get()) {
                        final boolean hasRegroup = tm_hasGoal(mob.f_21345_, TeamRegroupGoal.class);
                        if (!hasRegroup) {
                            double speedCov = TeamConfig.COMMON.coverageSupportSpeed.get();
                            mob.f_21345_.m_25352_(5, new TeamRegroupGoal(mob, speedCov));
                        }
                    }
                } else {
                    // Edges outside realLeaderMode get only these two SA goals here, and because
                    // the shared order and regroup block skips edges, they end up with no order
                    // goals.
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                }
            } else {
                    // Members: follow the leader; use SA attraction unless SA's smart edge behavior is on
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    // With SA smart edge on, the attraction goal is removed instead of added, so a
                    // member that got it on an earlier call loses it.
                    if (!(smartEdge)) {
                        addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                    } else {
                        // Remove SA AttractionGoal if present
                        try {
                            var oc = tm_resolveGoalClass("com.example.soundattract.ai.AttractionGoal");
                            if (oc.isPresent()) {
                                var clazz = oc.get();
                                Goal rem = null;
                                for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (clazz.isInstance(g)) { rem = g; break; } }
                                if (rem != null) mob.f_21345_.m_25363_(rem);
                            }
                        } catch (Throwable ignored) {}
                    }
        // Fear-based retreat for members
        final boolean hasFearSuppressMember = tm_hasGoal(mob.f_21345_, TeamFearSuppressionGoal.class);
        if (!hasFearSuppressMember) mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));
                    // Add supervisor/manager goals if orders enabled
                    if (TeamConfig.COMMON.ordersEnabled.get()) {
                        final boolean hasRetreat = tm_hasGoal(mob.f_21345_, TeamRetreatGoal.class);
                        if (!hasRetreat) mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                        final boolean hasOnslaught = tm_hasGoal(mob.f_21345_, TeamOnslaughtGoal.class);
                        if (!hasOnslaught) mob.f_21345_.m_25352_(2, new TeamOnslaughtGoal(mob));
                        final boolean hasAmbush = tm_hasGoal(mob.f_21345_, TeamAmbushGoal.class);
                        if (!hasAmbush) mob.f_21345_.m_25352_(3, new TeamAmbushGoal(mob));
                        final boolean hasPincer = tm_hasGoal(mob.f_21345_, TeamPincerGoal.class);
                        if (!hasPincer) mob.f_21345_.m_25352_(3, new TeamPincerGoal(mob));
                        final boolean hasMarch = tm_hasGoal(mob.f_21345_, TeamMarchGoal.class);
                        if (!hasMarch) mob.f_21345_.m_25352_(3, new TeamMarchGoal(mob));
                        final boolean hasSuppression = tm_hasGoal(mob.f_21345_, TeamSuppressionGoal.class);
                        if (!hasSuppression) {
                            mob.f_21345_.m_25352_(4, new TeamSuppressionGoal(mob));
                            if (TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 4)", entity.m_7755_().getString());
                            }
                        }
                    }
            }

                // Always attempt FleeFromUnseenAttackerGoal (if available) regardless of role
                try {
            // Runs for leaders, edges and members; deserters returned earlier and got their own
            // copy of this step.
            String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
            Optional<Class<?>> oc = tm_resolveGoalClass(cn);
            if (oc.isPresent()) {
                var clazz = oc.get();
                final boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                if (!exists) {
                    double fleeSpeed = TeamConfig.COMMON.saFleeFromUnseenSpeed.get();
                    var ctorOpt = tm_resolveMobSpeedCtor(clazz);
                    if (ctorOpt.isPresent()) {
                        Object goal = ctorOpt.get().newInstance(mob, fleeSpeed);
                        if (goal instanceof Goal g) mob.f_21345_.m_25352_(2, g);
                    }
                }
            }
                } catch (Throwable ignored) {}

            // Always ensure fallback flee is present (independent of SA)
            boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, FallbackFleeUnseenAttackerGoal.class);
            if (!hasFallbackFlee) {
                double fbSpeed = TeamConfig.COMMON.fallbackFleeSpeed.get();
                mob.f_21345_.m_25352_(2, new FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
            }

            // Add our team enemy target goal to all non-deserters
            final boolean hasEnemyTargetGoal = tm_hasGoal(mob.f_21346_, TeamEnemyTargetGoal.class);
            // Target goals go to the second selector: each non-deserter team mob gets the enemy
            // target goal at 2, and the focus goal at 1 only when the ping system is enabled.
            if (!hasEnemyTargetGoal) mob.f_21346_.m_25352_(2, new TeamEnemyTargetGoal(mob));

            // Add team focus target goal for ping system (focused cluster or leader ping)
            try {
                final boolean hasFocus = tm_hasGoal(mob.f_21346_, TeamFocusTargetGoal.class);
                if (!hasFocus && TeamConfig.COMMON.enableTeamPingSystem.get()) {
                    mob.f_21346_.m_25352_(1, new TeamFocusTargetGoal(mob));
                }
            } catch (Throwable ignored) {}

            // Fear-based retreat for all team members
            final boolean hasFearSuppress = tm_hasGoal(mob.f_21345_, TeamFearSuppressionGoal.class);
            // Members and realLeaderMode edges already have this goal from their branches, so here
            // it is added for leaders and for edges outside realLeaderMode.
            if (!hasFearSuppress) mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));

            // Add regroup goal with coverage support for all non-edges
            if (role != TeamRole.EDGE) {
                // Leaders and members get regroup here at 5 with the coverage speed;
                // realLeaderMode edges got theirs in their branch, and other edges get none.
                if (TeamConfig.COMMON.regroupEnabled.get()) {
                    final boolean hasRegroup = tm_hasGoal(mob.f_21345_, TeamRegroupGoal.class);
                    if (!hasRegroup) {
                        double covSpeed = TeamConfig.COMMON.coverageSupportSpeed.get();
                        mob.f_21345_.m_25352_(5, new TeamRegroupGoal(mob, covSpeed));
                    }
                }
                
                // Add retreat and other supervisor/manager goals for non-edge roles
                if (TeamConfig.COMMON.ordersEnabled.get()) {
                    // TeamRetreatGoal (priority 0 - immediate)
                    final boolean hasRetreat = tm_hasGoal(mob.f_21345_, TeamRetreatGoal.class);
                    // Members already hold all of these goals, so this block only changes leaders,
                    // giving them retreat 0, onslaught 3, ambush and pincer 4 and march 6, while
                    // suppression is already at 0 from the leader branch.
                    if (!hasRetreat) {
                        mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                    }
                    // TeamOnslaughtGoal (priority 3)
                    final boolean hasOnslaught = tm_hasGoal(mob.f_21345_, TeamOnslaughtGoal.class);
                    if (!hasOnslaught) {
                        mob.f_21345_.m_25352_(3, new TeamOnslaughtGoal(mob));
                    }
                    // TeamAmbushGoal (priority 4)
                    final boolean hasAmbush = tm_hasGoal(mob.f_21345_, TeamAmbushGoal.class);
                    if (!hasAmbush) {
                        mob.f_21345_.m_25352_(4, new TeamAmbushGoal(mob));
                    }
                    // TeamPincerGoal (priority 4)
                    final boolean hasPincer = tm_hasGoal(mob.f_21345_, TeamPincerGoal.class);
                    if (!hasPincer) {
                        mob.f_21345_.m_25352_(4, new TeamPincerGoal(mob));
                    }
                    // TeamMarchGoal (priority 6 - lowest combat)
                    final boolean hasMarch = tm_hasGoal(mob.f_21345_, TeamMarchGoal.class);
                    if (!hasMarch) {
                        mob.f_21345_.m_25352_(6, new TeamMarchGoal(mob));
                    }
                    // TeamSuppressionGoal (priority 0 - check once)
                    final boolean hasSuppression = tm_hasGoal(mob.f_21345_, TeamSuppressionGoal.class);
                    if (!hasSuppression) {
                        mob.f_21345_.m_25352_(0, new TeamSuppressionGoal(mob));
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)", entity.m_7755_().getString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error that escapes the steps above lands here; goals added before the failure
            // stay on the mob, and the stack trace prints only with debug on.
            TeamManagementMod.LOGGER.error("[TeamManagement] CRITICAL: Failed to add goals for {} (role: {}). Mob will be unresponsive! Error: {}", 
                entity.m_7755_().getString(), role, t.toString());
            if (TeamConfig.COMMON.debug.get()) {
                t.printStackTrace();
            }
        }
    }
    // Helper: check if a selector already has a goal assignable to clazz (works for our SA classes)
    private static boolean tm_hasGoal(GoalSelector selector, Class<?> clazz) {
        // Matches with isInstance, so a subclass of clazz counts as present; a null selector or
        // class, or any error while iterating, reads as absent, which leads callers to add the
        // goal.
        if (selector == null || clazz == null) return false;
        try {
            for (WrappedGoal w : selector.m_148105_()) {
                Goal g = w.m_26015_();
                if (clazz.isInstance(g)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // Warn once if SA is absent when goals are requested
    private static boolean tm_warnedSaAbsentEnsureGoals = false;

    // Caches for SA reflection, to avoid repeated lookups
    private static final ConcurrentHashMap<String, Optional<Class<?>>> tm_goalClassCache = new ConcurrentHashMap<>();
    /**
     * Both caches store Optional.empty for failures, so a class or constructor that failed once is
     * never looked up again while the class is loaded.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Constructor<?>>> tm_mobSpeedCtorCache = new ConcurrentHashMap<>();

    /**
     * Class.forName with one argument uses this class's own loader and initializes the named class
     * on its first successful resolution.
     */
    private static Optional<Class<?>> tm_resolveGoalClass(String className) {
        try {
            return tm_goalClassCache.computeIfAbsent(className, cn -> {
                try { return Optional.of(Class.forName(cn)); } catch (Throwable t) { return Optional.empty(); }
            });
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * getConstructor finds only a public constructor whose parameters are exactly Mob and
     * primitive double, so a constructor taking a subclass or a boxed Double does not match.
     */
    private static Optional<Constructor<?>> tm_resolveMobSpeedCtor(Class<?> clazz) {
        try {
            return tm_mobSpeedCtorCache.computeIfAbsent(clazz, c -> {
                try {
                    Constructor<?> ctor = c.getConstructor(Mob.class, double.class);
                    try { ctor.setAccessible(true); } catch (Throwable ignored) {}
                    return Optional.of(ctor);
                } catch (Throwable t) {
                    return Optional.empty();
                }
            });
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    // Read SA's mobMoveSpeed; fallback to 1.15 if not found
    private static double getSaMobMoveSpeed() {
        // Reads the static COMMON object, then its own declared field mobMoveSpeed, then calls
        // that value's public get(); a non-Number result or any failure along the way gives 1.15.
        // getDeclaredField only sees fields declared on COMMON's runtime class itself.
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            // mobMoveSpeed is a config value; .get() returns the number
            Field fSpeed = common.getClass().getDeclaredField("mobMoveSpeed");
            Object value = fSpeed.get(common);
            Method mGet = value.getClass().getMethod("get");
            Object res = mGet.invoke(value);
            if (res instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {}
        return 1.15;
    }

    /**
     * Follows the same reflective path as getSaMobMoveSpeed but for edgeMobSmartBehavior; a
     * non-Boolean result or any failure gives false, and members then keep SA attraction.
     */
    private static boolean isSaEdgeSmart() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fFlag = common.getClass().getDeclaredField("edgeMobSmartBehavior");
            Object value = fFlag.get(common);
            Method mGet = value.getClass().getMethod("get");
            Object res = mGet.invoke(value);
            if (res instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        return false;
    }

    // --- Role assignment on mob spawn/join ---
        @SubscribeEvent(priority=EventPriority.HIGHEST)
        public static void onEntityJoinLevel(EntityJoinLevelEvent event){
        // Mirrors the role tag and, when enabled, adds LookAtSoundGoal for team mobs joining a
        // server level; other goals come from ensureGoalsFor.
        if(!present) return;
        if(event.getLevel().m_5776_()) return; // server only
        if(!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_21525_()) return; // skip NoAI mobs
        boolean isTeamMob = false;
        try {
            CompoundTag t = mob.getPersistentData();
            // A mob counts as a team mob if its persistent data has the tm_team_id key or
            // TeamManager returns an id above zero; an exception during the check leaves it
            // treated as not on a team.
            isTeamMob = t.m_128441_("tm_team_id") || TeamManager.getTeamId(mob.m_20148_()) > 0;
        } catch (Throwable ignored) {}
        if (!isTeamMob) return; // do not touch non-team mobs

        var tag = mob.getPersistentData();

        // Bridge role from PersistentData to SA's key
    if(tag.m_128441_("tm_role")) {
            // Copies tm_role into sat:role on every join and overwrites whatever sat:role held; a
            // mob without tm_role keeps its existing sat:role.
            tag.m_128359_("sat:role", tag.m_128461_("tm_role"));
        }

        // Inject our own LookAtSoundGoal if enabled
        try {
            if (TeamConfig.COMMON.lookAtSoundEnabled.get()) {
                final boolean exists = tm_hasGoal(mob.f_21345_, LookAtSoundGoal.class);
                // Priority 8 is the largest number this class uses, so this goal ranks behind
                // every other goal added here.
                if (!exists) mob.f_21345_.m_25352_(8, new LookAtSoundGoal(mob));
            }
        } catch (Throwable ignored) {}
    }
}
