/*
 * Keeps the server-side registry of numbered teams: which entity UUID belongs to which team, each
 * member's role, and each team's leader and edge set, all held in static concurrent maps that are
 * wiped when the server starts and stops. Assignment, leaving, death and respawn, rebuild-from-NBT
 * and admin calls change those maps and then run a repair chain (sanitizeLeaderRoles,
 * ensureInitialLeaderAndEdge or promoteLeaderIfPossible, repairEdges). Each path then pushes the
 * mapping to SoundAttractIntegrator and broadcasts a TeamState snapshot through NetworkHandler.
 * When persistViaNbt is on, team id, name and role are mirrored into each entity's persistent
 * data, so onEntityJoin can rebuild teams as entities load. A server-tick handler time-slices goal
 * refreshes and a per-team commander, which picks orders for player-led teams from threat distance
 * and nearby force counts and ends Pincer orders when their limits are hit.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.ReactionController;
import com.example.teammanagement.ai.SuppressionPeekCache;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.BleedingCoverManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.orders.TeamTriangulationManager;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TeamManager {
    private TeamManager() {}

    /**
     * Resets every static table this class owns, plus the static caches of the collaborating
     * managers, so no team, role, queue, cooldown or timer carries over from one server run into
     * the next.
     */
    private static void clearStaticState() {
        TEAMS.clear();
        MEMBER_TO_TEAM.clear();
        MEMBER_ROLE.clear();
        PENDING_REJOIN_TEAM.clear();
        PENDING_REJOIN_LEADER.clear();
        LEVEL_REBUILT.clear();

        // Each collaborator's clear sits in its own try block, so a throw from one does not skip
        // the clears after it.
        try { DownedManager.clear(); } catch (Throwable ignored) {}
        try { ReviveManager.clear(); } catch (Throwable ignored) {}
        try { BleedingCoverManager.clear(); } catch (Throwable ignored) {}
        try { TeamTriangulationManager.clear(); } catch (Throwable ignored) {}
        try { OffscreenAiUtil.clear(); } catch (Throwable ignored) {}
        try { SuppressionPeekCache.clear(); } catch (Throwable ignored) {}
        try { AllianceManager.clear(); LookoutManager.clearAll(); } catch (Throwable ignored) {}
        try { TeamOrders.clearAll(); commanderCooldownUntil.clear(); commanderQueue.clear(); } catch (Throwable ignored) {}
        try { goalRefreshQueue.clear(); } catch (Throwable ignored) {}
        try { goalRefreshDimensionHint.clear(); } catch (Throwable ignored) {}
        // With these timers back at 0, the next rebuild checks in the tick handler compare against
        // tick 0, and an empty goal queue forces a rebuild on the first tick anyway.
        goalRefreshBudgetPerTick = 0;
        lastGoalRefreshTick = 0L;
        lastCommanderRefreshTick = 0L;
        lastOverlaySyncTick = 0L;
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent evt) {
        clearStaticState();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent evt) {
        clearStaticState();
    }

    /**
     * Outcome of assignToTeam: OK for a first assignment or a reassignment to the same team,
     * MOVED_TEAM when the entity left a different team, TEAM_FULL when the size cap blocks a
     * newcomer, INVALID for a team id of 0 or below.
     */
    public enum AssignResult {
        OK,
        MOVED_TEAM,
        TEAM_FULL,
        INVALID
    }
    /**
     * Read-only snapshot of one loaded member, built when the team state is assembled for the
     * client sync; values are copied once and do not follow the entity afterwards.
     */
    public static final class MemberInfo {
        public final UUID uuid;
        public final String name;
        public final int nameColor;
        public final double hp;
        public final double maxHp;

        public final boolean downed;
        public final int downedHp;
        public final int downedMaxHp;
        public final double speed;
        public final int armor;
        public final String heldItem;
        public final TeamRole role;
        public final double x, y, z;
        public final String dimensionId;

        /**
         * Every field is read from the live entity at construction, so a snapshot taken before a
         * role change or a hit still shows the old values until the next broadcast.
         */
        public MemberInfo(LivingEntity e, TeamRole role) {
            this.uuid = e.m_20148_();
            this.name = e.m_7755_().getString();
            this.nameColor = getNameColorFor(e);

            this.hp = e.m_21223_();
            this.maxHp = e.m_21233_();

            // Downed state comes from two sources in order: DownedManager first, then PlayerRevive
            // bleeding for players, which is only checked when DownedManager did not already mark
            // the entity.
            boolean d = false;
            int dhp = 0;
            int dmax = 0;
            try {
                if (DownedManager.isDowned(e)) {
                    d = true;
                    dhp = DownedManager.getDownedHp(e);
                    dmax = DownedManager.getDefaultDownedHp();
                }
            } catch (Throwable ignored) {
                // If isDowned returned true but a later DownedManager call throws, the member is
                // reported as not downed and dhp and dmax stay at 0.
                d = false;
            }

            // Also treat PlayerRevive bleeding as downed (hide from "Alive" counts)
            try {
                // Because of the !d guard, DownedManager's HP values win whenever both systems
                // would mark the same player.
                if (!d && e instanceof Player pl && PlayerReviveCompat.isPlayerBleeding(pl)) {
                    d = true;
                    // Use PlayerRevive bleedout HP.
                    dhp = (int) Math.ceil(pl.m_21223_());
                    dmax = DownedManager.getDefaultDownedHp();
                }
            } catch (Throwable ignored) {
            }
            this.downed = d;
            // Both downed values are clamped at 0, so a negative HP from either source is sent as
            // 0.
            this.downedHp = Math.max(0, dhp);
            this.downedMaxHp = Math.max(0, dmax);

            // The attribute value is only read after the presence check on the entity's attribute
            // map succeeds; otherwise the speed is reported as 0.
            this.speed = (e.m_21204_() != null && e.m_21204_().m_22171_(Attributes.f_22279_))
                    ? e.m_21051_(Attributes.f_22279_).m_22135_()
                    : 0.0D;

            this.armor = e.m_21230_();

            ItemStack main = e.m_21205_();
            // An empty main-hand stack is sent as an empty string, not as the stack's display
            // name.
            this.heldItem = main.m_41619_() ? "" : main.m_41786_().getString();

            this.role = role;

            this.x = e.m_20185_();
            this.y = e.m_20186_();
            this.z = e.m_20189_();
            // Dimension is sent as the string form of the level key's location, or as an empty
            // string when the entity has no level.
            this.dimensionId = e.m_9236_() != null ? e.m_9236_().m_46472_().m_135782_().toString() : "";
        }
    }

    /**
     * Resolves a name color in priority order: the formatting of the entity's scoreboard team,
     * then the style color of the component read into custom, then that of the component read into
     * name. Returns 0 for a null entity, when none of them carries a color, or when any lookup
     * throws.
     */
    private static int getNameColorFor(LivingEntity entity) {
        try {
            if (entity == null) return 0;
            Team team = entity.m_5647_();
            if (team != null) {
                ChatFormatting fmt = team.m_7414_();
                if (fmt != null && fmt.m_126665_() != null) return fmt.m_126665_();
            }
            Component custom = entity.m_7770_();
            if (custom != null && custom.m_7383_() != null && custom.m_7383_().m_131135_() != null) {
                return custom.m_7383_().m_131135_().m_131265_();
            }
            Component name = entity.m_5446_();
            if (name != null && name.m_7383_() != null && name.m_7383_().m_131135_() != null) {
                return name.m_7383_().m_131135_().m_131265_();
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Fills an empty leader slot and, once a leader exists, an empty edge set, but only for teams
     * not marked dumb. The leader comes from pickCandidate (preferring justAssigned if it is a
     * mob, then any loaded non-deserter mob, then any loaded non-deserter). If that finds nobody,
     * justAssigned is used when alive and not a deserter, and after that the first alive
     * non-deserter member.
     */
    private static void ensureInitialLeaderAndEdge(TeamInfo team, LivingEntity justAssigned) {
        if (team == null) return;
        if (team.isDumbTeam) return;

        // Ensure leader: prefer the just-assigned mob, then any mob member
        if (team.leader == null) {
            // Example: assigning a player to a team that already holds a loaded mob makes the mob
            // leader, because the player fails the preferMob test and the mob loop runs before the
            // any-member loop.
            LivingEntity leaderEnt = pickCandidate(team, justAssigned, null, /*preferMob*/ true);
            if (leaderEnt == null) {
                // fallback: prefer just-assigned (even if player) so a team has a leader
                if (justAssigned != null && justAssigned.m_6084_() && MEMBER_ROLE.getOrDefault(justAssigned.m_20148_(), TeamRole.MEMBER) != TeamRole.DESERTER) {
                    leaderEnt = justAssigned;
                }
                // otherwise, pick any alive member
                if (leaderEnt == null) {
                    for (UUID id : team.members) {
                        if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
                        LivingEntity e = findLivingByUUID(id);
                        if (e != null && e.m_6084_()) {
                            leaderEnt = e;
                            break;
                        }
                    }
                }
            }
            if (leaderEnt != null) {
                UUID id = leaderEnt.m_20148_();
                team.leader = id;
                // A new leader is always removed from edges, so one UUID does not hold both slots
                // after this step.
                team.edges.remove(id);
                setRoleInternal(leaderEnt, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.info("[AutoAssign] {} is now LEADER of team {}.", leaderEnt.m_7755_().getString(), team.id);
                }
            }
        }

        // Ensure an edge exists if the configured cap allows it (0=unlimited)
        if (team.leader == null) return;
        // An edge is only added while the set is empty, so at most one is added per call. With
        // size 0, the cap test passes for 0 (unlimited) and for any positive cap, and fails only
        // for a negative cap.
        if (team.edges.isEmpty()) {
            int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
            if (cap == 0 || team.edges.size() < cap) {
                LivingEntity edgeEnt = pickCandidate(team, justAssigned, team.leader, /*preferMob*/ true);
                if (edgeEnt != null) {
                    UUID id = edgeEnt.m_20148_();
                    if (!id.equals(team.leader)) {
                        team.edges.add(id);
                        setRoleInternal(edgeEnt, TeamRole.EDGE);
                        SoundAttractIntegrator.ensureGoalsFor(edgeEnt, TeamRole.EDGE);
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[AutoAssign] {} is now EDGE of team {}.", edgeEnt.m_7755_().getString(), team.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses a member for a role slot without checking liveness. prefer is returned when it is
     * not excluded, not a deserter and, with preferMob, a Mob; it is not checked against
     * team.members. Otherwise the first loaded non-deserter mob is chosen, then the first loaded
     * non-deserter of any kind. The scan order is HashSet iteration order, so which member wins
     * among equals is not fixed. Returns null when nobody qualifies.
     */
    private static LivingEntity pickCandidate(TeamInfo team, LivingEntity prefer, UUID exclude, boolean preferMob) {
        // Prefer 'prefer' if acceptable
        if (prefer != null && (exclude == null || !prefer.m_20148_().equals(exclude))
                && MEMBER_ROLE.getOrDefault(prefer.m_20148_(), TeamRole.MEMBER) != TeamRole.DESERTER
                && (!preferMob || prefer instanceof Mob)) {
            return prefer;
        }
        // First choice: mobs
        if (preferMob) {
            for (UUID id : team.members) {
                if (exclude != null && id.equals(exclude)) continue;
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
                LivingEntity e = findLivingByUUID(id);
                if (e instanceof Mob) return e;
            }
        }
        // Fallback: any loaded member (player OK)
        for (UUID id : team.members) {
            if (exclude != null && id.equals(exclude)) continue;
            if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e != null) return e;
        }
        return null;
    }


    /**
     * Mutable record for one team: members holds every UUID on the team, leader is the single
     * LEADER slot, and edges holds the EDGE holders. isDumbTeam stops every automatic leader and
     * edge promotion path in this class.
     */
    public static final class TeamInfo {
        public final int id;
        public String name;
        public UUID leader;
        public final Set<UUID> edges = new HashSet<>();
        public final Set<UUID> members = new HashSet<>();
        public boolean isDumbTeam = false;

        public TeamInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public int size() { return members.size(); }
    }

    /**
     * Payload handed to NetworkHandler.broadcastSync; teams appear in ascending id order when
     * built by buildTeamState.
     */
    public static final class TeamState {
        public final List<TeamSnapshot> teams;
        public TeamState(List<TeamSnapshot> teams) { this.teams = teams; }
    }

    /**
     * One team in the sync payload; members lists only entities that were loaded when the snapshot
     * was built.
     */
    public static final class TeamSnapshot {
        public final int id;
        public final String name;
        public final List<MemberInfo> members;
        public TeamSnapshot(int id, String name, List<MemberInfo> members) {
            this.id = id; this.name = name; this.members = members;
        }
    }

    /**
     * Team id to team record; entries are created lazily by assignToTeam and onEntityJoin and are
     * only removed by clearAllTeams or clearStaticState.
     */
    private static final Map<Integer, TeamInfo> TEAMS = new ConcurrentHashMap<>();
    /**
     * Reverse index from member UUID to team id; getTeamId reads a missing entry as 0, which this
     * class treats as no team.
     */
    private static final Map<UUID, Integer> MEMBER_TO_TEAM = new ConcurrentHashMap<>();
    /**
     * Role per UUID; every reader in this class treats a missing entry as MEMBER.
     */
    private static final Map<UUID, TeamRole> MEMBER_ROLE = new ConcurrentHashMap<>();
    // Remember team/leader status so a player death-respawn rejoins automatically
    private static final Map<UUID, Integer> PENDING_REJOIN_TEAM = new ConcurrentHashMap<>();
    /**
     * Players who held the leader slot when they died; onPlayerRespawn consumes the entry and
     * restores leadership.
     */
    private static final Set<UUID> PENDING_REJOIN_LEADER = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<ResourceLocation> LEVEL_REBUILT = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Adds or moves an entity into a team, applies the size cap, writes the NBT mirror when
     * enabled, then runs the leader and edge repair chain before syncing. A null teamName keeps an
     * existing team's name, and a new team defaults to "Team <id>".
     */
    public static AssignResult assignToTeam(ServerPlayer actor, LivingEntity entity, int teamId, String teamName) {
        if (teamId <= 0) return AssignResult.INVALID;
        // computeIfAbsent creates the team record on first use, so any positive id is accepted
        // without prior setup.
        TeamInfo team = TEAMS.computeIfAbsent(teamId, id -> new TeamInfo(id, teamName == null ? "Team " + id : teamName));
        if (teamName != null) team.name = teamName;

        // Without NBT persistence, members in unloaded chunks or offline could never rejoin: keep them.
        if (TeamConfig.COMMON.persistViaNbt.get()) purgeTeam(teamId);

        // A UUID already in the team bypasses the cap. Example: with cap 4 and 4 members, a new
        // UUID gets TEAM_FULL, but a current member is reassigned normally. A cap of 0 or below
        // disables the check.
        int cap = TeamConfig.COMMON.maxTeamSize.get();
        if (cap > 0 && team.members.size() >= cap && !team.members.contains(entity.m_20148_())) {
            return AssignResult.TEAM_FULL;
        }

        Integer prevTeamId = MEMBER_TO_TEAM.get(entity.m_20148_());
        // The Integer is unboxed for the comparison with the int, so this compares values, not
        // references.
        AssignResult res = (prevTeamId != null && prevTeamId != teamId) ? AssignResult.MOVED_TEAM : AssignResult.OK;

        // This also runs when the previous team is the same team. For example, reassigning the
        // current leader to its own team clears the slot, and sanitizeLeaderRoles picks another
        // member before this entity is added back as MEMBER.
        if (prevTeamId != null) {
            TeamInfo prev = TEAMS.get(prevTeamId);
            if (prev != null) {
                prev.members.remove(entity.m_20148_());
                prev.edges.remove(entity.m_20148_());
                boolean removedLeader = entity.m_20148_().equals(prev.leader);
                if (removedLeader) prev.leader = null;
            sanitizeLeaderRoles(prev);
            if (removedLeader) promoteLeaderIfPossible(prevTeamId);
            }
        }

        team.members.add(entity.m_20148_());
        MEMBER_TO_TEAM.put(entity.m_20148_(), teamId);
        setRoleInternal(entity, TeamRole.MEMBER);
        if (entity instanceof Mob m) m.m_21530_();

        // Writes both role keys, so the tm_ keys let onEntityJoin rebuild the team and the
        // sat:role key stays in step with the role.
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128405_("tm_team_id", teamId);
            tag.m_128359_("tm_team_name", team.name);
            tag.m_128359_("tm_role", TeamRole.MEMBER.tag);
            tag.m_128359_("sat:role", TeamRole.MEMBER.tag);
        }

        // If real-leader mode is enabled, an assigned player becomes the leader automatically.
        if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
            // In real-leader mode, an assigned player takes the leader slot; the previous leader
            // is demoted to MEMBER and removed from edges, even when not loaded.
            UUID prevLeader = team.leader;
            UUID newLeader = entity.m_20148_();
            if (!newLeader.equals(prevLeader)) {
                if (prevLeader != null) {
                    MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                    LivingEntity prev = findLivingByUUID(prevLeader);
                    if (prev != null) {
                        setRoleInternal(prev, TeamRole.MEMBER);
                    }
                    team.edges.remove(prevLeader);
                }
                team.leader = newLeader;
                team.edges.remove(newLeader);
                setRoleInternal(entity, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
            }
            // Run here so that any other member still holding the LEADER role is demoted to match
            // the new slot holder.
            sanitizeLeaderRoles(team);
        }

        // Early-game safety net: if a team has members but no leader, auto-assign one.
        // Also proactively ensure at least one EDGE so the screen shows roles immediately.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            // Order matters: leader and edge are filled first, sanitizeLeaderRoles then makes the
            // roles match the single leader slot, and repairEdges refills an edge that the
            // sanitize step may have removed.
            ensureInitialLeaderAndEdge(team, entity);
        }

        // Ensure exactly one leader if any members remain.
        sanitizeLeaderRoles(team);

        // If we added/promoted leader, make sure edge exists.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            // repairEdges also purges dead or unloaded members when persistViaNbt is on, so the
            // team can shrink before the sync below.
            repairEdges(team.id);
        }

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Assigned {} to team {} ({}).", entity.m_7755_().getString(), teamId, team.name);
        }
        // The role is read back after the repairs because this entity may now be LEADER or EDGE
        // rather than the MEMBER it was given above.
        SoundAttractIntegrator.ensureGoalsFor(entity, getRole(entity.m_20148_()));
        pushToSoundAttract(entity.m_9236_());
        broadcastSync();
        return res;
    }

    /**
     * Removes the entity from the team maps and clears its NBT keys, but does not promote a new
     * leader; leaveTeam and handleEntityDeath do that after calling it. The role entry is removed
     * even when the entity had no team, in which case false is returned with no sync.
     */
    public static boolean unassign(LivingEntity entity) {
        Integer tId = MEMBER_TO_TEAM.remove(entity.m_20148_());
        TeamRole removed = MEMBER_ROLE.remove(entity.m_20148_());
        if (tId == null) return false;
        TeamInfo t = TEAMS.get(tId);
        if (t != null) {
            t.members.remove(entity.m_20148_());
            t.edges.remove(entity.m_20148_());
            // The leader slot is left empty here; callers that need a successor call
            // promoteLeaderIfPossible next.
            if (entity.m_20148_().equals(t.leader)) t.leader = null;
        }
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128473_("tm_team_id"); tag.m_128473_("tm_team_name"); tag.m_128473_("tm_role"); tag.m_128473_("sat:role");
        }
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Unassigned {} from team.", entity.m_7755_().getString());
        }
        pushToSoundAttract(entity.m_9236_());
        broadcastSync();
        ReactionController.clear(entity);
        return true;
    }

    /**
     * Voluntarily leave the entity's current team (self-initiated).
     * If the entity was the leader, we immediately promote another leader (auto) if possible.
     */
    public static boolean leaveTeam(LivingEntity entity) {
        if (entity == null) return false;
        if (entity.m_9236_().m_5776_()) return false;

        Integer tId = MEMBER_TO_TEAM.get(entity.m_20148_());
        if (tId == null) return false;

        TeamInfo t = TEAMS.get(tId);
        // Leader status has to be captured before unassign, since unassign clears t.leader.
        boolean wasLeader = (t != null && entity.m_20148_().equals(t.leader));

        boolean ok = unassign(entity);
        if (ok && wasLeader) {
            promoteLeaderIfPossible(tId);
        }
        return ok;
    }

    /**
     * Call from a death hook so that when a leader player dies,
     * the leadership is passed to someone else.
     */
    public static void handleEntityDeath(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_().m_5776_()) return;

        Integer tId = MEMBER_TO_TEAM.get(entity.m_20148_());
        if (tId == null) return;

        TeamInfo t = TEAMS.get(tId);
        boolean wasLeader = (t != null && entity.m_20148_().equals(t.leader));

        // Remember team membership (and leadership) for the player's respawn.
        if (entity instanceof ServerPlayer) {
            // Only players are remembered for rejoin; a mob that dies leaves the team for good.
            PENDING_REJOIN_TEAM.put(entity.m_20148_(), tId);
            if (wasLeader) PENDING_REJOIN_LEADER.add(entity.m_20148_());
        }

        // Unassign clears the NBT keys too, so the respawned player relies on the pending maps,
        // not on persistent data, to rejoin.
        unassign(entity);
        if (wasLeader) {
            promoteLeaderIfPossible(tId);
        }
    }

    /**
     * Call after respawn as a safety net to make sure the player re-joins their previous team.
     */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;

        // remove consumes the entry, so a second respawn without a new death does not rejoin, and
        // ids of 0 or below are ignored.
        Integer tId = PENDING_REJOIN_TEAM.remove(player.m_20148_());
        if (tId == null || tId <= 0) return;

        TeamInfo t = TEAMS.get(tId);
        String name = (t == null) ? ("Team " + tId) : t.name;

        // If the team record vanished meanwhile, assignToTeam recreates it under the "Team <id>"
        // name; the player is passed as its own actor.
        assignToTeam(player, player, tId, name);

        // changeRole receives a null actor, which hasOpPermission treats as allowed, so leadership
        // is restored without any permission from the player.
        boolean wasLeader = PENDING_REJOIN_LEADER.remove(player.m_20148_());
        if (wasLeader) {
            // If the player was leader before death, restore leadership after respawn (server-side, not the player's own request).
            changeRole(null, player.m_20148_(), tId, TeamRole.LEADER);
        }
    }


    /**
     * Fills an empty leader slot after the leader left or died. The first alive member whose role
     * is exactly MEMBER is taken; if there is none, the first alive non-deserter edge is taken.
     * Unlike ensureLeader, mobs are not preferred. Dumb teams and teams that already have a leader
     * are left as they are.
     */
    private static void promoteLeaderIfPossible(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;
        if (t.leader != null) return;
        if (t.isDumbTeam) {
            return;
        }

        UUID candidate = null;
        LivingEntity candidateEntity = null;
        // Prefer a MEMBER, then an EDGE (still alive), skipping deserters and dead.
        for (UUID id : new HashSet<>(t.members)) {
            TeamRole r = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            // The role filter skips LEADER, EDGE and DESERTER in this pass, so edges are only
            // considered in the fallback loop below.
            if (r != TeamRole.MEMBER) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e != null && e.m_6084_()) {
                candidate = id;
                candidateEntity = e;
                break;
            }
        }

        if (candidate == null) {
            for (UUID id : new HashSet<>(t.edges)) {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
                LivingEntity e = findLivingByUUID(id);
                if (e != null && e.m_6084_()) {
                    candidate = id;
                    candidateEntity = e;
                    break;
                }
            }
        }

        if (candidate == null) return;

        t.leader = candidate;
        t.edges.remove(candidate);
        MEMBER_ROLE.put(candidate, TeamRole.LEADER);
        if (candidateEntity != null) {
            setRoleInternal(candidateEntity, TeamRole.LEADER);
            SoundAttractIntegrator.ensureGoalsFor(candidateEntity, TeamRole.LEADER);
            pushToSoundAttract(candidateEntity.m_9236_());
        }

        // If there are no remaining edges, also try to fill the edge slot to keep roles present.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            // The promoted member may have been the only edge, so repairEdges runs to refill the
            // slot when auto-assignment is on.
            repairEdges(teamId);
        }
        broadcastSync();
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Promoted {} to leader of team {} (auto after leader death).", candidate, teamId);
        }
    }

    // ==== API ====
    public static boolean renameTeam(ServerPlayer actor, int teamId, String newName) {
        // A null actor is rejected here before the permission check, so unlike changeRole, a
        // rename always needs an operator player.
        if (actor == null || newName == null) return false;
        if (!hasOpPermission(actor)) return false;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        String trimmed = newName.trim();
        if (trimmed.isEmpty()) return false;
        t.name = trimmed;
        // Only loaded members get the new name in their NBT; members that are not loaded keep the
        // old tm_team_name value.
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null) {
                    CompoundTag tag = e.getPersistentData();
                    tag.m_128359_("tm_team_name", trimmed);
                }
            }
        }
        broadcastSync();
        return true;
    }

    /**
     * Lets an operator, a null actor, or the team's current leader set one member's role. The
     * target must be in the team, and LEADER or EDGE is refused on dumb teams and for deserters.
     * After the change, sanitizeLeaderRoles restores the single-leader rule, and repairEdges may
     * refill an empty edge slot.
     */
    public static boolean changeRole(ServerPlayer actor, UUID uuid, int teamId, TeamRole newRole) {
        if (newRole == null) newRole = TeamRole.MEMBER;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        // hasOpPermission returns true for a null actor, so server-side callers pass without being
        // the leader.
        boolean isAdmin = hasOpPermission(actor);
        boolean isTeamLeader = actor != null && t.leader != null && t.leader.equals(actor.m_20148_());
        if (!isAdmin && !isTeamLeader) return false;
        if (!t.members.contains(uuid)) return false;

        // Deserters cannot gain EDGE/LEADER roles while still marked dumb. Players must toggle them back to MEMBER first.
        if (newRole == TeamRole.LEADER || newRole == TeamRole.EDGE) {
            if (t.isDumbTeam) {
                return false;
            }
            if (MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER) == TeamRole.DESERTER) {
                return false;
            }
        }

        // Making someone LEADER demotes the old leader to MEMBER, including an old leader that is
        // not loaded, and removes both from edges.
        if (newRole == TeamRole.LEADER) {
            if (t.leader != null && !t.leader.equals(uuid)) {
                UUID prevLeader = t.leader;
                t.leader = uuid;
                MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                LivingEntity prev = findLivingByUUID(prevLeader);
                if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                t.edges.remove(prevLeader);
            } else {
                t.leader = uuid;
            }
            t.edges.remove(uuid);
        } else if (t.leader != null && t.leader.equals(uuid) && newRole != TeamRole.LEADER) {
            // Moving the leader to any other role empties the slot; sanitizeLeaderRoles later
            // fills it from the first LEADER-role member, or else the first non-deserter member in
            // set order.
            t.leader = null;
        }

        // Only a positive cap limits edges; 0 or a negative cap means no limit. Example: with cap
        // 1 and one edge already set, a second member asking for EDGE is refused.
        if (newRole == TeamRole.EDGE) {
            int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
            if (!t.edges.contains(uuid) && cap > 0 && t.edges.size() >= cap) {
                // The branch above already cleared the slot when the current leader asked to
                // become EDGE; if the cap blocks that, the slot is put back before returning
                // false.
                if (MEMBER_ROLE.get(uuid) == TeamRole.LEADER) t.leader = uuid; // keep the leader unchanged
                return false;
            }
            t.edges.add(uuid);
        } else {
            t.edges.remove(uuid);
        }

        // The map is written even when the entity is not loaded, so the role applies once it
        // loads; NBT and goals are only updated for a loaded entity.
        MEMBER_ROLE.put(uuid, newRole);
        LivingEntity e = findLivingByUUID(uuid);
        if (e != null) {
            setRoleInternal(e, newRole);
            SoundAttractIntegrator.ensureGoalsFor(e, newRole);
        }

        // Keep invariants (e.g., only 1 leader) intact.
        sanitizeLeaderRoles(t);

        broadcastSync();
        if (e != null) {
            pushToSoundAttract(e.m_9236_());
        }
        // If the edge slot is empty after a role change/removal, try to refill it automatically.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(teamId);
        }
        return true;
    }

    /**
     * Single place where a role is written to the map, the NBT mirror when enabled, and the mob's
     * reaction state. ReactionController.resetEnemy runs on every call, even when the role is
     * unchanged, and sanitizeLeaderRoles calls this for the leader each time it runs.
     */
    private static void setRoleInternal(LivingEntity e, TeamRole r) {
        MEMBER_ROLE.put(e.m_20148_(), r);
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = e.getPersistentData();
            tag.m_128359_("tm_role", r.tag);
            tag.m_128359_("sat:role", r.tag);
        }
        if (e instanceof Mob mob) {
            ReactionController.resetEnemy(mob);
        }
    }

    /**
     * Rebuilds team membership from persistent data when a tagged entity loads. Entities without
     * tm_team_id are ignored, including the DownedManager join hook at the end. The stored name
     * overwrites the team's current name.
     */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) return;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128441_("tm_team_id")) {
            int id = tag.m_128451_("tm_team_id");
            String name = tag.m_128441_("tm_team_name") ? tag.m_128461_("tm_team_name") : "Team " + id;
            // The team is created if needed, so an id read from NBT does not need to exist in
            // TEAMS yet.
            TeamInfo team = TEAMS.computeIfAbsent(id, k -> new TeamInfo(id, name));
            team.name = name;
            team.members.add(entity.m_20148_());
            MEMBER_TO_TEAM.put(entity.m_20148_(), id);
            // The role comes from TeamRole.fromString on the stored tag; the team's current leader
            // slot overrides it with LEADER.
            TeamRole role = TeamRole.fromString(tag.m_128461_("tm_role"));
            if (team.leader != null && team.leader.equals(entity.m_20148_())) {
                role = TeamRole.LEADER;
            }
            setRoleInternal(entity, role);
            if (entity instanceof Mob m) m.m_21530_();
            // An entity tagged LEADER takes the slot even if another leader is set;
            // sanitizeLeaderRoles below then demotes the previous holder to MEMBER.
            if (role == TeamRole.LEADER) team.leader = entity.m_20148_();
            else if (role == TeamRole.EDGE) team.edges.add(entity.m_20148_());
            // Written whether or not persistViaNbt is on, unlike the write inside setRoleInternal.
            tag.m_128359_("sat:role", role.tag);
            SoundAttractIntegrator.ensureGoalsFor(entity, role);

            // Same takeover as in assignToTeam: a joining player replaces the current leader, who
            // is demoted and removed from edges.
            if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
                UUID prevLeader = team.leader;
                UUID newLeader = entity.m_20148_();
                if (!newLeader.equals(prevLeader)) {
                    if (prevLeader != null) {
                        MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                        LivingEntity prev = findLivingByUUID(prevLeader);
                        if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                        team.edges.remove(prevLeader);
                    }
                    team.leader = newLeader;
                    team.edges.remove(newLeader);
                    setRoleInternal(entity, TeamRole.LEADER);
                    SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
                }
            }
            // Early-game safety net: ensure leader/edge exist on join as well.
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                ensureInitialLeaderAndEdge(team, entity);
            }

            // Runs after the real-leader and auto-assign steps, so the roles match whichever
            // leader those steps left in the slot.
            sanitizeLeaderRoles(team);
            pushToSoundAttract(entity.m_9236_());
            broadcastSync();

            // DownedManager's join hook only runs for entities that carry a team id.
            DownedManager.onEntityJoin(entity);
        }
    }

    /**
     * Makes the roles match the leader slot. On dumb teams, the current slot holder keeps LEADER
     * and every other LEADER-role member is demoted, but no new leader is chosen. On other teams,
     * the slot is refilled when it is empty, holds a deserter, or names a non-member, and every
     * other LEADER-role member becomes MEMBER.
     */
    private static void sanitizeLeaderRoles(TeamInfo team) {
        if (team == null) return;

        // A dumb team with an empty slot stays leaderless here; the members are only demoted.
        if (team.isDumbTeam) {
            UUID leaderId = team.leader;
            for (UUID id : new HashSet<>(team.members)) {
                if (leaderId != null && id.equals(leaderId)) {
                    MEMBER_ROLE.put(id, TeamRole.LEADER);
                    LivingEntity le = findLivingByUUID(id);
                    if (le != null) setRoleInternal(le, TeamRole.LEADER);
                    continue;
                }
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                    MEMBER_ROLE.put(id, TeamRole.MEMBER);
                    LivingEntity le = findLivingByUUID(id);
                    if (le != null) setRoleInternal(le, TeamRole.MEMBER);
                    team.edges.remove(id);
                }
            }
            return;
        }

        // Ensure a single source of truth: team.leader decides who is LEADER.
        UUID leaderId = team.leader;

        // If team.leader is a deserter, drop them so we can promote an explicit LEADER role holder
        // or the first non-deserter member.
        UUID firstLeader = leaderId;
        // A deserter in the slot is treated as no leader. Its role is DESERTER, not LEADER, so the
        // search below cannot pick it again.
        if (firstLeader != null && MEMBER_ROLE.getOrDefault(firstLeader, TeamRole.MEMBER) == TeamRole.DESERTER) {
            firstLeader = null;
        }
        // Example: the slot names a UUID that has left, member A has role LEADER, and B is a plain
        // member; A is chosen. If nobody holds LEADER, the first non-deserter in set order is
        // chosen instead.
        if (firstLeader == null || !team.members.contains(firstLeader)) {
            // Prefer an explicit LEADER role holder.
            for (UUID id : team.members) {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                    firstLeader = id;
                    break;
                }
            }
            // Otherwise pick the first non-deserter member.
            if (firstLeader == null) {
                for (UUID id : team.members) {
                    if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
                    firstLeader = id;
                    break;
                }
            }
            // Written even when null, so a team whose members are all deserters ends with an empty
            // slot.
            team.leader = firstLeader;
        }

        // Also reached when every member is a deserter, not only when the team is empty.
        if (firstLeader == null) {
            // Empty team: nothing to fix.
            return;
        }

        // Force roles to match the single chosen leader.
        for (UUID id : new HashSet<>(team.members)) {
            if (id.equals(firstLeader)) {
                MEMBER_ROLE.put(id, TeamRole.LEADER);
                LivingEntity le = findLivingByUUID(id);
                // setRoleInternal runs for the leader on each sanitize pass, so its mob enemy
                // state is reset each time, not only on an actual change.
                if (le != null) setRoleInternal(le, TeamRole.LEADER);
                continue;
            }

            // Demoted extra leaders are removed from edges as well, so they return to plain MEMBER
            // and not EDGE.
            if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                MEMBER_ROLE.put(id, TeamRole.MEMBER);
                LivingEntity le = findLivingByUUID(id);
                if (le != null) setRoleInternal(le, TeamRole.MEMBER);

                // Demote the extra leader and drop it from the edge slots.
                team.edges.remove(id);
            }
        }
    }

    /**
     * Builds the full sync payload: a TreeMap copy orders teams by ascending id, and members that
     * are not loaded are left out, so member counts cover loaded entities only.
     */
    public static TeamState buildTeamState() {
        List<TeamSnapshot> snapshots = new ArrayList<>();
        for (TeamInfo t : new TreeMap<>(TEAMS).values()) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                if (e != null) members.add(new MemberInfo(e, role));
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

    /**
     * Same as buildTeamState for one id; an unknown id gives a state with an empty team list, not
     * null.
     */
    public static TeamState buildTeamStateForTeam(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        List<TeamSnapshot> snapshots = new ArrayList<>();
        if (t != null) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                if (e != null) members.add(new MemberInfo(e, role));
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

    /**
     * Visits the leader first, then plain members, then edges, using copies of the sets. Each
     * loaded entity is passed once, as long as the leader is not also in edges. The leader and
     * edges are visited even if they are missing from members.
     */
    public static void forEachMemberEntity(int teamId, Consumer<LivingEntity> consumer) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || consumer == null) return;

        // Include leader explicitly (it should also be in members, but keep it safe).
        if (t.leader != null) {
            LivingEntity e = findLivingByUUID(t.leader);
            if (e != null) consumer.accept(e);
        }

        for (UUID id : new HashSet<>(t.members)) {
            if (id.equals(t.leader) || t.edges.contains(id)) continue; // passed above and below
            LivingEntity e = findLivingByUUID(id);
            if (e != null) {
                consumer.accept(e);
            }
        }

        // Edges are passed as well.
        for (UUID id : new HashSet<>(t.edges)) {
            // Edge UUIDs are looked up on their own, so an edge that is not loaded is skipped
            // silently.
            LivingEntity e = findLivingByUUID(id);
            if (e != null) consumer.accept(e);
        }
    }

    /**
     * Returns 0 for any UUID without a team, so 0 doubles as the no-team marker in
     * tm_isValidEnemy.
     */
    public static int getTeamId(UUID uuid) {
        return MEMBER_TO_TEAM.getOrDefault(uuid, 0);
    }

    /**
     * Non-members also read as MEMBER, so callers must check getTeamId to tell them apart.
     */
    public static TeamRole getRole(UUID uuid) {
        return MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER);
    }

    public static UUID getLeaderUUID(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        return t == null ? null : t.leader;
    }

    /**
     * Null both when the team has no leader and when the leader is not loaded.
     */
    public static LivingEntity getLeaderEntity(int teamId) {
        UUID id = getLeaderUUID(teamId);
        return id == null ? null : findLivingByUUID(id);
    }

    /**
     * Returns null while no server is running; otherwise uses the dimension-hint lookup, which
     * also stores hints for later calls.
     */
    private static LivingEntity findLivingByUUID(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        return tm_findLivingByUUIDWithHint(server, id);
    }

    /**
     * A null player counts as permitted, which gives server-side callers such as onPlayerRespawn
     * unconditional access to changeRole; otherwise the decision is the server's m_11303_ check.
     */
    private static boolean hasOpPermission(ServerPlayer player) {
        if (player == null) {
            return true;
        }
        return player.m_20194_() != null && player.m_20194_().m_6846_().m_11303_(player.m_36316_());
    }

    /**
     * Rebuilds and sends the whole state on every call; most mutations here call it, so its cost
     * grows with the number of teams and member lookups.
     */
    public static void broadcastSync() {
        NetworkHandler.broadcastSync(buildTeamState());
    }

    /**
     * Sends the whole TEAMS and MEMBER_ROLE maps rather than a change; non-server levels are
     * ignored.
     */
    private static void pushToSoundAttract(Level level) {
        if (level instanceof ServerLevel sl) {
            SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE);
        }
    }

    // Admin/debug helpers
    public static int purgeTeam(int teamId) {
        // Drops dead or unloaded leader, member and edge entries from one team without syncing.
        // Unloaded entities count as gone, which is why assignToTeam and repairEdges only purge
        // when NBT persistence can bring them back.
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return 0;
        return purgeTeamInternal(t);
    }

    /**
     * Teams left empty by the purge stay in TEAMS; a sync is only sent when something was removed.
     */
    public static int purgeAllTeams() {
        int removed = 0;
        for (TeamInfo t : TEAMS.values()) removed += purgeTeamInternal(t);
        if (removed > 0) broadcastSync();
        return removed;
    }

    /**
     * Returns the number of entries dropped. A dead leader that is also a member counts twice:
     * once for the slot and once for the member. The slot is not refilled here, and the NBT of
     * dropped entities is left as it is, so they rejoin through onEntityJoin when loaded again.
     */
    private static int purgeTeamInternal(TeamInfo t) {
        int removed = 0;
        if (t.leader != null) {
            LivingEntity leader = findLivingByUUID(t.leader);
            if (leader == null || !leader.m_6084_()) {
                t.leader = null;
                removed++;
            }
        }
        // Remove members that no longer exist
        Iterator<UUID> it = t.members.iterator();
        // Dropped members also lose their team and role map entries, unlike dropped edges, which
        // only leave the edge set.
        while (it.hasNext()) {
            UUID id = it.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                it.remove();
                MEMBER_TO_TEAM.remove(id);
                MEMBER_ROLE.remove(id);
                removed++;
            }
        }
        Iterator<UUID> itE = t.edges.iterator();
        while (itE.hasNext()) {
            UUID id = itE.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                itE.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Wipes all teams. With wipeNbt, the tm_ and sat:role keys are also removed from every loaded
     * entity, and the return value counts those entities; without it the result is 0. Entities
     * that are not loaded keep their keys and rejoin through onEntityJoin.
     */
    public static int clearAllTeams(boolean wipeNbt) {
        int affected = 0;
        if (wipeNbt) {
            Set<UUID> all = new HashSet<>();
            for (TeamInfo t : TEAMS.values()) {
                all.addAll(t.members);
                all.addAll(t.edges);
                if (t.leader != null) all.add(t.leader);
            }
            for (UUID id : all) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null) {
                    CompoundTag tag = e.getPersistentData();
                    tag.m_128473_("tm_team_id"); tag.m_128473_("tm_team_name"); tag.m_128473_("tm_role"); tag.m_128473_("sat:role");
                    affected++;
                }
            }
        }
        // Only the three team maps are cleared; the rejoin maps and the other managers' state are
        // left as they are.
        TEAMS.clear();
        MEMBER_TO_TEAM.clear();
        MEMBER_ROLE.clear();
        // Push cleared mapping to SoundAttract
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv != null) {
            // The now-empty maps are pushed into every level so SoundAttract drops the old mapping
            // everywhere.
            for (ServerLevel sl : srv.m_129785_()) {
                SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE);
            }
        }
        broadcastSync();
        return affected;
    }

    /**
     * Fills an empty leader slot on non-dumb teams with the first alive non-deserter mob, or else
     * the first alive non-deserter of any kind. It returns true only when it set a leader, and it
     * does not sanitize roles, add an edge or sync.
     */
    private static boolean ensureLeader(TeamInfo t) {
        if (t == null) return false;
        if (t.isDumbTeam) {
            return false;
        }
        if (t.leader != null) return false;
        // pick first living mob
        LivingEntity leaderEnt = null;
        // Two passes, so a loaded mob always wins over a player even if the player comes first in
        // set order.
        for (UUID id : t.members) {
            if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e instanceof Mob && e.m_6084_()) { leaderEnt = e; break; }
        }
        if (leaderEnt == null) {
            // or any living entity (player)
            for (UUID id : t.members) {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.DESERTER) continue;
                LivingEntity e = findLivingByUUID(id);
                if (e != null && e.m_6084_()) { leaderEnt = e; break; }
            }
        }
        if (leaderEnt == null) return false;
        UUID id = leaderEnt.m_20148_();
        t.leader = id;
        t.edges.remove(id);
        setRoleInternal(leaderEnt, TeamRole.LEADER);
        SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
        return true;
    }

    /**
     * Purges each team, then fills missing leaders; returns how many teams got a leader, and syncs
     * only if at least one did.
     */
    public static int repairLeaders(Integer onlyTeamId) {
        int repaired = 0;
        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t != null) {
                // This purge runs whatever persistViaNbt is set to, so unloaded members are
                // dropped from the team here.
                purgeTeam(t.id);
                if (ensureLeader(t)) repaired++;
            }
        } else {
            for (TeamInfo t : TEAMS.values()) {
                purgeTeam(t.id);
                if (ensureLeader(t)) repaired++;
            }
        }
        if (repaired > 0) broadcastSync();
        return repaired;
    }

    /**
     * Ensure each team (with a leader) keeps at least ONE edge.
     * If an edge was removed or the team just gained a leader, pick someone else to EDGE.
     *
     * @return number of teams repaired
     */
    public static int repairEdges(Integer onlyTeamId) {
        // Both branches run the same steps: purge when persistViaNbt is on, skip dumb teams, and
        // add one edge only when the team has a leader and no edges. The candidate comes from
        // pickCandidate with the leader excluded and mobs preferred, and its liveness is not
        // checked.
        int repaired = 0;
        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t != null) {
                // The purge runs before the dumb check, so dumb teams are still pruned.
                if (TeamConfig.COMMON.persistViaNbt.get()) purgeTeam(t.id);
                // In single-team mode a dumb team returns 0 at once, without syncing.
                if (t.isDumbTeam) return 0;
                // At most one edge is added per team per call; teams that already have an edge are
                // left as they are.
                if (t.edges.isEmpty() && t.leader != null) {
                    LivingEntity cand = pickCandidate(t, null, t.leader, true);
                    if (cand != null) {
                        UUID id = cand.m_20148_();
                        if (!id.equals(t.leader)) {
                            t.edges.add(id);
                            MEMBER_ROLE.put(id, TeamRole.EDGE);
                            setRoleInternal(cand, TeamRole.EDGE);
                            SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                            pushToSoundAttract(cand.m_9236_());
                            repaired++;
                        }
                    }
                }
            }
        } else {
            for (TeamInfo t : TEAMS.values()) {
                if (TeamConfig.COMMON.persistViaNbt.get()) purgeTeam(t.id);
                if (t.isDumbTeam) continue;
                if (t.edges.isEmpty() && t.leader != null) {
                    LivingEntity cand = pickCandidate(t, null, t.leader, true);
                    if (cand != null) {
                        UUID id = cand.m_20148_();
                        if (!id.equals(t.leader)) {
                            t.edges.add(id);
                            MEMBER_ROLE.put(id, TeamRole.EDGE);
                            setRoleInternal(cand, TeamRole.EDGE);
                            SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                            pushToSoundAttract(cand.m_9236_());
                            repaired++;
                        }
                    }
                }
            }
        }
        if (repaired > 0) broadcastSync();
        return repaired;
    }

    // Goal refreshes are spread over GOAL_REFRESH_INTERVAL ticks in a round-robin queue.
    private static long lastGoalRefreshTick = 0;
    /**
     * Tick when the long-distance marker sync last ran; compared with the server tick counter, not
     * with game time.
     */
    private static long lastOverlaySyncTick = 0;

    /**
     * At 20 ticks per second this is about 10 seconds. Example: 450 tracked UUIDs give a budget of
     * ceil(450/200) = 3 goal refreshes per tick.
     */
    private static final int GOAL_REFRESH_INTERVAL = 200; // ticks (~10 seconds)
    private static long lastCommanderRefreshTick = 0;
    /**
     * Every 10 ticks the commander queue is refilled with all team ids.
     */
    private static final int COMMANDER_REFRESH_INTERVAL = 10; // throttle team-level commander evaluation

    /**
     * Number of teams evaluated per tick, set when the commander queue is refilled.
     */
    private static int commanderBudgetPerTick = 0;

    /**
     * Team ids still waiting for commander evaluation in the current 10-tick window.
     */
    private static final ArrayDeque<Integer> commanderQueue = new ArrayDeque<>();

    /**
     * Team id to the game time before which the commander will not change that team's order again;
     * entries are set 20 ticks ahead after each change.
     */
    private static final Map<Integer, Long> commanderCooldownUntil = new ConcurrentHashMap<>();
    // Budgeted per-tick refresh to smooth server tick spikes on large team counts.
    private static int goalRefreshBudgetPerTick = 0;
    /**
     * Member UUIDs still waiting for a goal refresh in the current window.
     */
    private static final ArrayDeque<UUID> goalRefreshQueue = new ArrayDeque<>();
    // UUID -> dimension hint to avoid global level scans on large servers.
    private static final Map<UUID, ResourceKey<Level>> goalRefreshDimensionHint = new ConcurrentHashMap<>();

    /**
     * Runs only in the END phase. The tick cache starts first, so later queries in this tick can
     * use it. The order of work is then: one slice of goal refreshes, downed, revive and bleeding
     * ticks, ping and triangulation cleanup, the commander slice, and finally the periodic marker
     * sync.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // currentTick drives the time-slicing and sync intervals; the commander's cooldowns use a
        // separate game-time clock.
        long currentTick = server.m_129921_();

        // Per-tick entity query cache (optional) to reduce repeated world scans across systems.
        try {
            // Both config flags must be on; a throw from the config or the cache is swallowed and
            // the tick goes on without a cache.
            if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get()) {
                TickEntityQueryCache.beginTick(currentTick);
            }
        } catch (Throwable ignored) {
        }

        // Goal refresh runs before the downed and revive ticks, so goals are ensured using roles
        // as they stood at the start of this tick's work.
        refreshGoalsForAllTeamMembers(server);

        // Tick downed states
        DownedManager.tick(server);
        ReviveManager.tick(server);
        try { BleedingCoverManager.tick(server); } catch (Throwable ignored) {}
        TeamPingManager.tickCleanup(server);
        try {
            TeamTriangulationManager.tickCleanup(server);
        } catch (Throwable ignored) {
        }

        // Team Commander tick: auto-shift team orders while a player leader is present.
        updateTeamCommander(server);


        if (TeamConfig.COMMON.longDistanceMarkersEnabled.get()) {
            int interval = TeamConfig.COMMON.longDistanceSyncIntervalTicks.get();
            // An interval of 0 or below disables the periodic sync. Example: with an interval of
            // 40, a sync runs at most once every 40 server ticks, on top of the syncs triggered by
            // changes.
            if (interval > 0 && currentTick - lastOverlaySyncTick >= interval) {
                lastOverlaySyncTick = currentTick;
                broadcastSync();
            }
        }

    }

/**
     * "Team Commander": a team led by a player automatically adjusts its order based on
     * distance and numbers. The leader can issue explicit orders to override.
     */
    private static void updateTeamCommander(MinecraftServer server) {
        if (server == null) return;

        // Global config gate
        try {
            if (!TeamConfig.COMMON.ordersEnabled.get()) return;
        } catch (Throwable ignored) {
            return;
        }

        if (TEAMS.isEmpty()) return;

        // Cheap global clock
        long now = 0L;
        // now is read from the level returned by m_129783_; it stays 0 if that level is missing or
        // the read throws, and 0 turns off every cooldown and TTL check that depends on it.
        try {
            ServerLevel ow = server.m_129783_();
            if (ow != null) now = ow.m_46467_();
        } catch (Throwable ignored) {}

        // Each team is evaluated about once per 10-tick window. Example: 25 teams give a budget of
        // ceil(25/10) = 3 per tick, so all 25 are done within 9 ticks, and the rest of the window
        // sees an empty queue.
        long currentTick = server.m_129921_();
        // Build a bounded time-slicing queue (spread work out)
        if (lastCommanderRefreshTick < 0 || (currentTick - lastCommanderRefreshTick) >= COMMANDER_REFRESH_INTERVAL) {
            lastCommanderRefreshTick = currentTick;
            commanderQueue.clear();
            try {
                commanderQueue.addAll(TEAMS.keySet());
            } catch (Throwable ignored) {}

            int sz = commanderQueue.size();
            // Integer ceiling division: (sz + 9) / 10, so 1 to 10 teams give 1 per tick and 11
            // give 2.
            int budget = (sz + COMMANDER_REFRESH_INTERVAL - 1) / COMMANDER_REFRESH_INTERVAL; // ceil(sz/interval)
            commanderBudgetPerTick = Math.max(1, budget);
        }

        if (commanderQueue.isEmpty()) return;

        int budget = commanderBudgetPerTick;
        // Teams added after the refill wait for the next window, and teams removed meanwhile are
        // skipped because their lookup finds nothing.
        for (int i = 0; i < budget && !commanderQueue.isEmpty(); i++) {
            Integer teamId = commanderQueue.pollFirst();
            if (teamId == null || teamId <= 0) continue;
            try {
                // The Pincer check runs first, so if it ends the Pincer by setting MARCH, the
                // commander can pick a new order for the team in the same pass.
                tm_tickPincerForTeam(server, teamId, now);
                updateCommanderForTeam(server, teamId, now);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Keeps an active Pincer order alive only while every condition holds: the feature and ping
     * system are on, Pincer state exists, the TTL has not run out, the pinged target is alive and
     * is the recorded target, and it has not drifted too far from its first seen position. Any
     * failure ends the Pincer through tm_endPincer.
     */
    private static void tm_tickPincerForTeam(MinecraftServer server, int teamId, long now) {
        if (server == null) return;
        if (teamId <= 0) return;

        // Only manage PINCER while the team still has the Pincer order active.
        TeamOrders.Order order;
        try {
            order = TeamOrders.getOrder(teamId);
        } catch (Throwable ignored) {
            return;
        }

        // Any order other than PINCER returns here without touching Pincer state.
        if (order != TeamOrders.Order.PINCER) return;

        // Global gate (default ON)
        boolean enabled = true;
        try { enabled = TeamConfig.COMMON.pincerEnabled.get(); } catch (Throwable ignored) { enabled = true; }
        if (!enabled) {
            tm_endPincer(teamId, now);
            return;
        }

        TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
        if (ps == null) {
            tm_endPincer(teamId, now);
            return;
        }

        // Ensure timers are sane.
        long issued = ps.pincerIssuedTick;
        // An issue time of 0 is treated as unset and stamped with now, so the TTL counts from the
        // first tick this check sees.
        if (issued <= 0L && now > 0L) {
            ps.pincerIssuedTick = now;
            issued = now;
        }

        int ttl = 600;
        // TTL is at least 1 tick. Example: issued at 1000 with a TTL of 600, the Pincer ends on
        // the first check with now at 1600 or later.
        try { ttl = Math.max(1, TeamConfig.COMMON.pincerTtlTicks.get()); } catch (Throwable ignored) {}
        if (now > 0L && issued > 0L && ttl > 0 && (now - issued) >= ttl) {
            tm_endPincer(teamId, now);
            return;
        }

        // Ensure the currently active target from TeamPingManager matches our pincer target.
        LivingEntity focus = null;
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) {
                tm_endPincer(teamId, now);
                return;
            }
            focus = TeamPingManager.getActiveTargetEntity(teamId);
        } catch (Throwable ignored) {
            focus = null;
        }

        // A missing or dead ping target ends the Pincer at once.
        if (focus == null || !focus.m_6084_()) {
            // Target was cleared or died
            tm_endPincer(teamId, now);
            return;
        }

        // If the active target is a different mob now, abort pincer (avoids locking onto the wrong enemy).
        if (ps.pincerTargetUuid != null && !ps.pincerTargetUuid.equals(focus.m_20148_())) {
            tm_endPincer(teamId, now);
            return;
        }

        // Anchor for drift-abort
        if (ps.pincerAnchorPos == null) {
            // The anchor is the target's position the first time it is checked; drift is measured
            // from there, not from the position when the order was given.
            ps.pincerAnchorPos = focus.m_20182_();
        }

        double abort = 28.0D;
        try { abort = Math.max(0.0D, TeamConfig.COMMON.pincerAbortDriftRadiusBlocks.get()); } catch (Throwable ignored) {}
        try {
            // Example: with a radius of 28, a target now 30 blocks from its anchor ends the
            // Pincer; a configured radius of 0 turns the drift check off.
            if (abort > 0.0D && focus.m_20182_().m_82554_(ps.pincerAnchorPos) > abort) {
                tm_endPincer(teamId, now);
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Ends a Pincer by setting the team back to MARCH, with the leader UUID, or null when there is
     * none, as the issuer. A cooldown is then written only when both now and the configured ticks
     * are positive.
     */
    private static void tm_endPincer(int teamId, long now) {
        if (teamId <= 0) return;

        // Switch order back to MARCH so Team Commander can evaluate the next tactic.
        UUID leader = null;
        try { leader = getLeaderUUID(teamId); } catch (Throwable ignored) { leader = null; }
        // This call sits outside any try, so a throw from TeamOrders reaches the caller's try
        // block in updateTeamCommander.
        TeamOrders.setMarchOrder(teamId, leader);

        // Optional cooldown to prevent immediate re-triggering.
        int cd = 0;
        try { cd = Math.max(0, TeamConfig.COMMON.pincerCooldownTicks.get()); } catch (Throwable ignored) { cd = 0; }
        // Example: now 5000 with a cooldown of 200 blocks a new Pincer until tick 5200.
        if (now > 0L && cd > 0) {
            TeamOrders.setPincerCooldownUntilTick(teamId, now + cd);
        }
    }

    /**
     * Chooses an order for non-dumb teams led by a loaded, alive player. With no threat, the order
     * is MARCH. With a threat, the choice is ONSLAUGHT when within 12 blocks and allies at least
     * match enemies, AMBUSH at 24 blocks or more, and SUPPRESSION otherwise. Examples: distance 10
     * with 3 allies and 2 enemies gives ONSLAUGHT; distance 10 with 1 ally and 2 enemies gives
     * SUPPRESSION; distance 30 gives AMBUSH whatever the counts.
     */
    private static void updateCommanderForTeam(MinecraftServer server, int teamId, long now) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;

        // Dumb teams do not have a leader controller.
        if (t.isDumbTeam) return;

        LivingEntity leader = getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) {
            // Without a leader/controller; goals still handle basics.
            return;
        }

        // Counting needs a server level, so a leader in any other kind of level stops here.
        if (!(leader.m_9236_() instanceof ServerLevel sl)) return;

        // Command only applies to player leaders. NPC leaders are left to their goals.
        if (!(leader instanceof ServerPlayer)) return;

        // No commander control while the leader is downed.
        try {
            // A bleeding PlayerRevive leader pauses commander control, and the team keeps its
            // current order.
            if ((leader instanceof Mob mobLeader && DownedManager.isDowned(mobLeader)) || (leader instanceof Player pl && PlayerReviveCompat.isPlayerBleeding(pl))) return;
        } catch (Throwable ignored) {}

        // Order, source and threat are read once, so decisions below use a consistent view for
        // this pass.
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        TeamOrders.OrderSource src = TeamOrders.getLastOrderSource(teamId);
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);

        // While a Pincer is active, the pincer manager owns the team order.
        if (order == TeamOrders.Order.PINCER) {
            return;
        }

        // PLAYER-LEADER MODE: explicit player orders take priority.
        if (src == TeamOrders.OrderSource.PLAYER) {
            // Explicit player orders win. NONE, MARCH and RETREAT are never replaced, and contact
            // orders stand while a threat exists, but once the threat is gone a player contact
            // order can be switched to MARCH.
            if (order == TeamOrders.Order.NONE) return;
            // Player-issued movement orders are never overridden.
            if (order == TeamOrders.Order.MARCH || order == TeamOrders.Order.RETREAT) return;
            // Player-issued contact orders stay in effect while a threat is present.
            boolean contactOrder = (order == TeamOrders.Order.ONSLAUGHT || order == TeamOrders.Order.AMBUSH || order == TeamOrders.Order.SUPPRESSION);
            if (contactOrder && threat != null) return;
        }

        // Respect any existing cooldown written by this commander.
        Long cd = commanderCooldownUntil.get(teamId);
        // The cooldown only applies when now is positive and still before the stored tick.
        if (cd != null && cd > 0 && now > 0 && now < cd) return;

        if (threat == null) {
            // No enemy contact: march is a safe default
            if (order != TeamOrders.Order.MARCH) {
                TeamOrders.setMarchOrderFromCommander(teamId, leader.m_20148_(), now);
                // After switching to MARCH, the team gets a 20-tick cooldown before another
                // change.
                if (now > 0) commanderCooldownUntil.put(teamId, now + 20L);
            }
            return;
        }

        // We have a threat: choose a posture based on local force ratio + current threat distance.
        double dist = 0.0;
        // If the distance cannot be computed it counts as 0, which favours ONSLAUGHT when allies
        // are sufficient.
        try { dist = leader.m_20182_().m_82554_(threat.pos); } catch (Throwable ignored) { dist = 0.0; }

        // Allies are counted within 16 blocks of the leader, so the leader itself counts when not
        // downed; enemies are counted within 16 blocks of the threat.
        int allies = tm_countAllies(sl, teamId, leader.m_20182_(), 16.0D);
        int enemies = tm_countEnemies(sl, teamId, threat.pos, 16.0D);
        // Enemy count is floored at 1, so a single ally near the leader is enough for ONSLAUGHT
        // when the threat is within 12 blocks.
        if (enemies < 1) enemies = 1;

        TeamOrders.Order desired;

        if (dist <= 12.0D && allies >= enemies) {
            desired = TeamOrders.Order.ONSLAUGHT;
        } else if (dist >= 24.0D) {
            desired = TeamOrders.Order.AMBUSH;
        } else {
            desired = TeamOrders.Order.SUPPRESSION;
        }

        if (desired == TeamOrders.Order.SUPPRESSION) {
            // Anchor suppression at the threat position, with its height kept near the leader.
            Vec3 zone = tm_sanitizeSuppressionZone(sl, leader, threat.pos);
            // The zone is compared with the one already set for the team, so small shifts do not
            // re-issue the order each pass.
            Vec3 existing = TeamSuppressionGoal.getFireZoneForTeam(teamId);
            // The shift must be more than 5 blocks. Example: an old zone at (0,64,0) and a new one
            // at (3,64,4) are exactly 5 apart and count as unchanged.
            boolean zoneChanged = (existing == null) || (zone != null && existing.m_82554_(zone) > 5.0D);

            if (order != TeamOrders.Order.SUPPRESSION || zoneChanged) {
                // Pass the leader UUID as the issuing actor.
                TeamOrders.setOrderFromCommander(teamId, TeamOrders.Order.SUPPRESSION, leader.m_20148_(), now);

                if (zone != null) {
                    TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
                    // Suppression targets are spawned only when the order is issued or the zone
                    // moves, not on every pass.
                    TeamSuppressionGoal.spawnSuppressionTargets(teamId, zone, sl);
                }
                if (now > 0) commanderCooldownUntil.put(teamId, now + 20L);
            }
            return;
        }

        // A change to ONSLAUGHT or AMBUSH is issued only when it differs from the current order,
        // and it also starts the 20-tick cooldown.
        if (order != desired) {
            TeamOrders.setOrderFromCommander(teamId, desired, leader.m_20148_(), now);
            if (now > 0) commanderCooldownUntil.put(teamId, now + 20L);
        }
    }

    /**
     * Counts alive, non-downed members of the team inside a sphere, using either the per-tick
     * cache or a direct box query for candidates. The radius is at least 1 block, and the result
     * is 0 for a null level, a null center or a team id of 0 or below.
     */
    private static int tm_countAllies(ServerLevel level, int teamId, Vec3 center, double radius) {
        if (level == null || center == null || teamId <= 0) return 0;
        double r = Math.max(1.0D, radius);
        double r2 = r * r;
        int count = 0;

        List<LivingEntity> list;
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        if (useTickCache) {
            // Larger cap, still bounded for safety.
            list = TickEntityQueryCache.getLiving(level, center, r, 16, 512);
        } else {
            // The box query returns a cube, so the exact distance test below trims it to a sphere.
            AABB box = new AABB(center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r, center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r);
            list = level.m_6443_(LivingEntity.class, box, living -> living != null && living.m_6084_());
        }

        for (LivingEntity ent : list) {
            if (ent == null || !ent.m_6084_()) continue;
            if (getTeamId(ent.m_20148_()) != teamId) continue;
            try {
                // Downed members do not count as allies; if the downed check throws, the member is
                // counted.
                if (DownedManager.isDowned(ent)) continue;
            } catch (Throwable ignored) {}

            double dx = ent.m_20185_() - center.f_82479_;
            double dy = ent.m_20186_() - center.f_82480_;
            double dz = ent.m_20189_() - center.f_82481_;
            // Squared distances avoid a square root. Example: with r = 16, a corner offset of
            // (16,16,16) is about 27.7 blocks away and is not counted.
            if ((dx * dx + dy * dy + dz * dz) <= r2) count++;
        }

        return count;
    }

    /**
     * Counts hostile entities around the threat position with the same candidate lookup and sphere
     * test as tm_countAllies, leaving out suppression dummies and anything tm_isValidEnemy
     * rejects, including the team's own members.
     */
    private static int tm_countEnemies(ServerLevel level, int teamId, Vec3 center, double radius) {
        if (level == null || center == null || teamId <= 0) return 0;
        double r = Math.max(1.0D, radius);
        double r2 = r * r;
        int count = 0;

        List<LivingEntity> list;
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        if (useTickCache) {
            // Larger cap, still bounded for safety.
            list = TickEntityQueryCache.getLiving(level, center, r, 16, 512);
        } else {
            AABB box = new AABB(center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r, center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r);
            list = level.m_6443_(LivingEntity.class, box, living -> living != null && living.m_6084_());
        }

        for (LivingEntity ent : list) {
            if (ent == null || !ent.m_6084_()) continue;
            // Internal suppression-only dummies are not gameplay enemies.
            if (SuppressionDummyUtil.isSuppressionDummy(ent)) continue;
            // This also leaves out allied teams and, depending on config, entities without a team.
            if (!tm_isValidEnemy(teamId, ent)) continue;

            double dx = ent.m_20185_() - center.f_82479_;
            double dy = ent.m_20186_() - center.f_82480_;
            double dz = ent.m_20189_() - center.f_82481_;
            if ((dx * dx + dy * dy + dz * dz) <= r2) count++;
        }

        return count;
    }

    /**
     * Decides whether an entity counts as an enemy of teamId. It rejects dead entities, players
     * for which m_5833_ or m_7500_ is true, and PlayerRevive bleeding players. It also rejects the
     * same team, the team's negative marker id, allied teams that are not secretly hostile, and
     * untagged entities when preventPassiveTargeting is on.
     */
    private static boolean tm_isValidEnemy(int teamId, LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) return false;

        if (entity instanceof Player pl) {
            // This check applies only to players; mobs go straight to the team checks.
            if (pl.m_5833_() || pl.m_7500_()) return false;
            // PlayerRevive: bleeding players are not targetable enemies.
            try {
                if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
            } catch (Throwable ignored) {}
        }

        int targetTeam = getTeamId(entity.m_20148_());
        // An entity whose stored id is -(teamId + 1) is not an enemy; for team 3 that is -4. Such
        // ids can only come from setTeamId or a stored NBT id, because assignToTeam rejects ids of
        // 0 and below.
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;
        if (targetTeam == teamId) return false;
        // Alliances are only looked up for entities that have a team, since id 0 means none.
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) {
            return false;
        }

        // With the option on, entities without a team are never counted as enemies.
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            return false;
        }

        return true;
    }


    /**
     * Keeps a suppression point at a height the commander can use. A point within 12 blocks
     * vertically of the commander is kept as it is. Otherwise a block ray is cast downward from
     * just above it, and the point is set on the block hit. If nothing is hit, or the cast throws,
     * the commander's own Y is used.
     */
    private static Vec3 tm_sanitizeSuppressionZone(ServerLevel sl, LivingEntity commander, Vec3 raw) {
        if (sl == null || commander == null || raw == null) return raw;

        // If Y is obviously sane-ish around commander, keep it.
        double dy = raw.f_82480_ - commander.m_20186_();
        // Example: a commander at Y 64 and a raw point at Y 70 gives dy 6, so the point is
        // returned unchanged.
        if (Math.abs(dy) <= 12.0D) {
            return raw;
        }

        // Otherwise, re-project to the ground below the raw point.
        try {
            // The ray starts 1 block above the point and reaches at most 96 blocks down, but never
            // below the value from m_141937_ plus one. Example: a point at Y 100 casts down toward
            // Y 4.
            Vec3 start = new Vec3(raw.f_82479_, raw.f_82480_ + 1.0D, raw.f_82481_);
            double minY = sl.m_141937_() + 1.0D;
            Vec3 end = new Vec3(raw.f_82479_, Math.max(minY, raw.f_82480_ - 96.0D), raw.f_82481_);

            BlockHitResult hit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 loc = hit.m_82450_();
                // The hit height is clamped between that lower bound and m_151558_ minus one
                // before the new point is built.
                double clampedY = Mth.m_14008_(loc.f_82480_, minY, sl.m_151558_() - 1.0D);
                return new Vec3(raw.f_82479_, clampedY, raw.f_82481_);
            }
        } catch (Throwable ignored) {}

        // Fallback: snap to commander Y to avoid extreme Y targets.
        return new Vec3(raw.f_82479_, commander.m_20186_(), raw.f_82481_);
    }

    /**
     * Ensures AI goals for every UUID with a role, a budgeted slice per tick. Each UUID is looked
     * up through the dimension hint and refreshed only if loaded and alive, using its current
     * role.
     */
    private static void refreshGoalsForAllTeamMembers(MinecraftServer server) {
        if (server == null) return;

        // The queue is rebuilt after 200 ticks or as soon as it drains. Example: 50 UUIDs give a
        // budget of 1 per tick, so the queue empties after 50 ticks and is rebuilt on the next
        // tick, and each member is refreshed about every 50 ticks rather than every 200.
        long currentTick = server.m_129921_();
        // Build (or rebuild) a time-sliced queue every GOAL_REFRESH_INTERVAL ticks.
        // This keeps the per-tick server cost smooth on large servers.
        if (lastGoalRefreshTick < 0 || (currentTick - lastGoalRefreshTick) >= GOAL_REFRESH_INTERVAL || goalRefreshQueue.isEmpty()) {
            lastGoalRefreshTick = currentTick;
            goalRefreshQueue.clear();
            try {
                goalRefreshQueue.addAll(MEMBER_ROLE.keySet());
            } catch (Throwable ignored) {
            }

            int sz = goalRefreshQueue.size();
            // ceil(size / 200), at least 1: 1 to 200 UUIDs give 1 per tick and 201 give 2.
            int budget = (sz + GOAL_REFRESH_INTERVAL - 1) / GOAL_REFRESH_INTERVAL; // ceil(sz/interval)
            goalRefreshBudgetPerTick = Math.max(1, budget);
        }

        if (goalRefreshQueue.isEmpty()) return;

        int budget = goalRefreshBudgetPerTick;
        for (int i = 0; i < budget && !goalRefreshQueue.isEmpty(); i++) {
            UUID id = goalRefreshQueue.pollFirst();
            if (id == null) continue;
            // Missing or dead entities are dropped from this round and come back only when the
            // queue is rebuilt.
            LivingEntity entity = tm_findLivingByUUIDWithHint(server, id);
            if (entity == null || !entity.m_6084_()) continue;
            TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            SoundAttractIntegrator.ensureGoalsFor(entity, role);
        }
    }

    /**
     * Finds a loaded living entity by UUID. The level remembered for that UUID is tried first; on
     * a miss, every level is scanned and the level where it is found is saved as the new hint. An
     * entity with that UUID that is not living is passed over, and any throw gives null.
     */
    private static LivingEntity tm_findLivingByUUIDWithHint(MinecraftServer server, UUID id) {
        try {
            if (server == null || id == null) return null;

            // Fast-path: if we've seen this entity recently, it usually lives in the same dimension.
            ResourceKey<Level> hint = goalRefreshDimensionHint.get(id);
            // A stale hint only costs one extra lookup, since a miss falls through to the full
            // scan, which then replaces the hint.
            if (hint != null) {
                try {
                    ServerLevel level = server.m_129880_(hint);
                    if (level != null) {
                        Entity e = level.m_8791_(id);
                        if (e instanceof LivingEntity le) return le;
                    }
                } catch (Throwable ignored) {
                }
            }

            // Fallback: scan all levels and remember the dimension for next time.
            for (ServerLevel level : server.m_129785_()) {
                // Level order decides which level's entity is returned if the same UUID is found
                // in more than one.
                Entity e = level.m_8791_(id);
                if (e instanceof LivingEntity le) {
                    try {
                        goalRefreshDimensionHint.put(id, level.m_46472_());
                    } catch (Throwable ignored) {
                    }
                    return le;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Set a team as "dumb" (non-smart combat AI, no leader/edge promotion).
     * When enabled, members with the MEMBER role become deserters; when disabled, deserters are restored to MEMBER.
     */
    public static boolean setDumbTeam(int teamId, boolean isDumb) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;

        // The flag is set before roles change, so the sanitize and promotion paths stop touching
        // leader and edge for this team. Turning it on changes loaded MEMBER-role members into
        // DESERTER and leaves leader and edge roles alone. Turning it off returns loaded deserters
        // to MEMBER and clears the marker on every loaded mob member. In both cases, members that
        // are not loaded keep their role, and leader and edge slots are not refilled here.
        t.isDumbTeam = isDumb;

        if (isDumb) {
            // Converting TO dumb team
            for (UUID memberId : new HashSet<>(t.members)) {
                TeamRole role = MEMBER_ROLE.getOrDefault(memberId, TeamRole.MEMBER);

                // MEMBER → DESERTER (normal members become non-smart)
                if (role == TeamRole.MEMBER) {
                    // Only loaded members are changed; an unloaded MEMBER keeps that role even
                    // after the team is made dumb.
                    LivingEntity entity = findLivingByUUID(memberId);

                    if (entity != null) {
                        ServerLevel level = (entity.m_9236_() instanceof ServerLevel sl ? sl : null);
                        Mob mob = (entity instanceof Mob m ? m : null);

                        // The SoundAttract deserter marker and the deserter goals apply only to
                        // mobs in server levels; a player member still gets the DESERTER role
                        // below.
                        if (level != null && mob != null) {
                            // Mark as deserter in SoundAttract
                            SoundAttractIntegrator.setDeserter(level, mob, true);
                            SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.DESERTER);
                        }

                        MEMBER_ROLE.put(memberId, TeamRole.DESERTER);
                        setRoleInternal(entity, TeamRole.DESERTER);

                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[DumbTeam] {} in team {} converted to deserter",
                                entity.m_7755_().getString(), teamId);
                        }
                    }
                }
            }
        } else {
            // Converting FROM dumb team: restore deserters to members, clear deserter markers
            for (UUID memberId : new HashSet<>(t.members)) {
                // Every loaded mob member has its marker cleared, whatever its role, before the
                // role is checked.
                TeamRole role = MEMBER_ROLE.getOrDefault(memberId, TeamRole.MEMBER);
                LivingEntity entity = findLivingByUUID(memberId);

                if (entity == null) continue;

                ServerLevel level = (entity.m_9236_() instanceof ServerLevel sl ? sl : null);
                Mob mob = (entity instanceof Mob m ? m : null);

                // Clear deserter marker
                if (level != null && mob != null) {
                    // This clears the marker for leaders and edges as well as deserters.
                    SoundAttractIntegrator.setDeserter(level, mob, false);
                }

                // Only DESERTER members are returned to MEMBER; other roles keep their current
                // goals unchanged, while MEMBER mobs get a refresh.
                if (role == TeamRole.DESERTER) {
                    // DESERTER → MEMBER (restore normal role)
                    MEMBER_ROLE.put(memberId, TeamRole.MEMBER);
                    setRoleInternal(entity, TeamRole.MEMBER);
                    if (mob != null) {
                        SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.MEMBER);
                    }
                } else if (role == TeamRole.MEMBER && mob != null) {
                    // Refresh goals for remaining members
                    SoundAttractIntegrator.ensureGoalsFor(entity, role);
                }
            }
        }

        broadcastSync();

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Team {} set as {} team", teamId, isDumb ? "dumb" : "smart");
        }

        return true;
    }

    /**
     * Set individual member as dumb (non-smart combat AI)
     * Members with LEADER or EDGE roles cannot be made dumb
     */
    public static boolean setDumbMember(UUID uuid, boolean isDumb) {
        // Marks or unmarks one member as a deserter, whether or not its team is dumb. LEADER and
        // EDGE members, and entities that are not loaded, are refused. Unmarking a plain MEMBER
        // still rewrites MEMBER and refreshes its goals.
        Integer teamId = MEMBER_TO_TEAM.get(uuid);
        if (teamId == null) return false;

        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;

        // Get current role
        TeamRole role = MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER);

        // Cannot make leader or edge members dumb
        if (role == TeamRole.LEADER || role == TeamRole.EDGE) {
            return false;
        }

        // The entity must be loaded here, because the role change goes through setRoleInternal,
        // which needs the entity for the NBT and reaction updates.
        LivingEntity entity = findLivingByUUID(uuid);
        if (entity == null) return false;

        ServerLevel level = (entity.m_9236_() instanceof ServerLevel sl ? sl : null);
        Mob mob = (entity instanceof Mob m ? m : null);

        // Update deserter marker
        if (level != null && mob != null) {
            // The marker is set or cleared before the role changes, and only for mobs in server
            // levels.
            SoundAttractIntegrator.setDeserter(level, mob, isDumb);
        }

        // Deserter goals are ensured only for mobs; a player marked dumb just receives the
        // DESERTER role and tags.
        if (isDumb) {
            // MEMBER → DESERTER
            MEMBER_ROLE.put(uuid, TeamRole.DESERTER);
            setRoleInternal(entity, TeamRole.DESERTER);
            if (mob != null) {
                SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.DESERTER);
            }
        } else {
            // DESERTER → MEMBER
            MEMBER_ROLE.put(uuid, TeamRole.MEMBER);
            setRoleInternal(entity, TeamRole.MEMBER);
            if (mob != null) {
                SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.MEMBER);
            }
        }

        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("{} in team {} set as {} member",
                entity.m_7755_().getString(), teamId, isDumb ? "dumb" : "smart");
        }

        broadcastSync();
        return true;
    }

    /**
     * Check if team is marked as dumb
     */
    public static boolean isDumbTeam(int teamId) {
        // An unknown id reads as not dumb.
        TeamInfo t = TEAMS.get(teamId);
        return t != null && t.isDumbTeam;
    }

    /**
     * Check if team should be hidden from the UI (team ID -2147483648)
     */
    public static boolean shouldHideTeamFromUI(int teamId) {
        // Only the id value is compared; buildTeamState does not consult this, so filtering by it
        // is up to the caller.
        return teamId == Integer.MIN_VALUE; // -2147483648
    }

    /**
     * Set a member's team ID directly
     */
    public static void setTeamId(UUID entityUuid, int teamId) {
        // Writes only the reverse index: the entity is not added to the team's member set, no
        // role, NBT or sync changes, and no TeamInfo is created. getTeamId, and so enemy and ally
        // checks, see the new id, but team snapshots do not list the entity.
        MEMBER_TO_TEAM.put(entityUuid, teamId);
    }

}
