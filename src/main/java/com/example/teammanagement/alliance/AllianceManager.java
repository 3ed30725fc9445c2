package com.example.teammanagement.alliance;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Alliances between teams (a team is in at most one), pending invites, secret betrayal and prestige (a fixed starting value).
 * State lives in memory and is reset with the other managers when the server starts or stops.
 */
public final class AllianceManager {
    private AllianceManager() {}

    private static final int DEFAULT_PRESTIGE = 100;

    /** teamId -> the shared member set of its alliance (same set object for every member). */
    private static final Map<Integer, Set<Integer>> ALLIANCE_OF = new ConcurrentHashMap<>();
    /** inviting team -> teams it invited */
    private static final Map<Integer, Set<Integer>> INVITES = new ConcurrentHashMap<>();
    /** betrayer team -> teams it is secretly hostile to */
    private static final Map<Integer, Set<Integer>> SECRET_HOSTILE = new ConcurrentHashMap<>();

    public static void clear() {
        ALLIANCE_OF.clear();
        INVITES.clear();
        SECRET_HOSTILE.clear();
    }

    public static boolean isAllied(int teamA, int teamB) {
        if (teamA <= 0 || teamB <= 0 || teamA == teamB) return false;
        Set<Integer> a = ALLIANCE_OF.get(teamA);
        return a != null && a.contains(teamB);
    }

    /** Team a has secretly betrayed team b while the alliance still looks whole. */
    public static boolean isSecretHostile(int teamA, int teamB) {
        if (!isAllied(teamA, teamB)) return false;
        Set<Integer> s = SECRET_HOSTILE.get(teamA);
        return s != null && s.contains(teamB);
    }

    /** The alliance's team ids including teamId; empty when it is in none. */
    public static Set<Integer> getAllianceMembers(int teamId) {
        Set<Integer> a = ALLIANCE_OF.get(teamId);
        return a == null ? Collections.emptySet() : new HashSet<>(a);
    }

    /** Nothing in the mod raises or lowers prestige, so every player keeps the starting prestige. */
    public static int getPrestige(ServerPlayer player) {
        return DEFAULT_PRESTIGE;
    }

    /** The team the player leads, or 0. */
    private static int ledTeam(ServerPlayer player) {
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return 0;
        return player.m_20148_().equals(TeamManager.getLeaderUUID(teamId)) ? teamId : 0;
    }

    public static boolean invite(ServerPlayer actor, ServerPlayer target) {
        int from = ledTeam(actor);
        int to = ledTeam(target);
        if (from <= 0 || to <= 0 || from == to || isAllied(from, to)) return false;
        INVITES.computeIfAbsent(from, k -> ConcurrentHashMap.newKeySet()).add(to);
        return true;
    }

    public static boolean accept(ServerPlayer actor, ServerPlayer inviter) {
        int mine = ledTeam(actor);
        int theirs = ledTeam(inviter);
        if (mine <= 0 || theirs <= 0) return false;
        Set<Integer> invited = INVITES.get(theirs);
        if (invited == null || !invited.contains(mine)) return false;
        if (getPrestige(actor) < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        invited.remove(mine);
        join(theirs, mine);
        return true;
    }

    public static boolean inviteTeamId(ServerPlayer actor, int targetTeamId) {
        int from = ledTeam(actor);
        if (from <= 0 || targetTeamId == from || isAllied(from, targetTeamId)) return false;
        if (getPrestige(actor) < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        if (TeamManager.buildTeamStateForTeam(targetTeamId).teams.isEmpty()) return false;
        LivingEntity targetLeader = TeamManager.getLeaderEntity(targetTeamId);
        if (targetLeader instanceof ServerPlayer) {
            INVITES.computeIfAbsent(from, k -> ConcurrentHashMap.newKeySet()).add(targetTeamId);
        } else {
            // Mob-led or leaderless: nobody can type /alliance accept, so it forms at once.
            join(from, targetTeamId);
        }
        return true;
    }

    /** Puts `joining` into the alliance of `host`, or a new alliance of the two. */
    private static void join(int host, int joining) {
        removeFromAlliance(joining);
        Set<Integer> alliance = ALLIANCE_OF.computeIfAbsent(host, k -> {
            Set<Integer> s = ConcurrentHashMap.newKeySet();
            s.add(host);
            return s;
        });
        alliance.add(joining);
        ALLIANCE_OF.put(joining, alliance);
        TeamManager.broadcastSync();
    }

    /** Takes the team out of its alliance with its secret hostilities and invites; an alliance of fewer than two dissolves. */
    private static void removeFromAlliance(int teamId) {
        Set<Integer> alliance = ALLIANCE_OF.remove(teamId);
        SECRET_HOSTILE.remove(teamId);
        INVITES.remove(teamId);
        for (Set<Integer> s : SECRET_HOSTILE.values()) s.remove(teamId);
        for (Set<Integer> s : INVITES.values()) s.remove(teamId);
        if (alliance == null) return;
        alliance.remove(teamId);
        if (alliance.size() < 2) {
            for (int rest : alliance) {
                ALLIANCE_OF.remove(rest);
                SECRET_HOSTILE.remove(rest);
            }
        }
        TeamManager.broadcastSync();
    }

    public static boolean leave(ServerPlayer actor) {
        int mine = ledTeam(actor);
        if (mine <= 0 || !ALLIANCE_OF.containsKey(mine)) return false;
        removeFromAlliance(mine);
        return true;
    }

    public static boolean betray(ServerPlayer actor) {
        int mine = ledTeam(actor);
        Set<Integer> alliance = mine <= 0 ? null : ALLIANCE_OF.get(mine);
        if (alliance == null) return false;
        Set<Integer> hostile = SECRET_HOSTILE.computeIfAbsent(mine, k -> ConcurrentHashMap.newKeySet());
        for (int other : alliance) if (other != mine) hostile.add(other);
        return true;
    }

    /** The betrayal is exposed: the betrayer's team leaves the alliance. */
    public static void autoBetrayDetected(int detectorTeam, int betrayerTeam) {
        if (isSecretHostile(betrayerTeam, detectorTeam)) removeFromAlliance(betrayerTeam);
    }

    /** True whenever the check ran (both leaders of one alliance, enough prestige), whether or not a betrayal was found. */
    public static boolean betrayDetected(ServerPlayer actor, ServerPlayer suspected) {
        int mine = ledTeam(actor);
        int theirs = ledTeam(suspected);
        if (mine <= 0 || theirs <= 0 || !isAllied(mine, theirs)) return false;
        if (getPrestige(actor) < TeamConfig.COMMON.alliancePrestigeToDetect.get()) return false;
        Set<Integer> hostile = SECRET_HOSTILE.get(theirs);
        if (hostile != null && !hostile.isEmpty()) removeFromAlliance(theirs);
        return true;
    }
}
