/*
 * Drives the /teams, /teamassign and /tmteam commands and checks their feedback text against
 * TeamManager's state and the persistent NBT on entities. The tests cover assigning players and
 * mobs, roles and the single leader slot, the team-size and edge caps from config, leaving and
 * kicking, rebuilding membership from stored NBT, purging removed entities, and switching whole
 * teams or single members between smart and deserter behaviour. Config values changed inside a
 * test are put back in a finally block, so later tests see the same settings.
 */
package com.example.teammanagement.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

class TeamCommandsTest extends LoadedModTest {

    @Test
    void teamassignGivesNumberedSticksWithinTheCap() {
        // The sticks fill inventory slots 0 to 2 in order, with team ids 1 to 3 and the default
        // names "Team 1" to "Team 3".
        assertEquals("Gave 3 Team Sticks", run("/teamassign 3"));
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, TeamStickItem.getTeamId(player.getInventory().get(i)));
            assertEquals("Team " + (i + 1), TeamStickItem.getTeamName(player.getInventory().get(i)));
        }
        // 16 is the argument's upper bound, so the parser rejects 17 before the command runs; only
        // the start of that error is matched.
        assertTrue(run("/teamassign 17").startsWith("Integer must not be more than 16, found 17"));
    }

    @Test
    void setSetmobRoleAndRolemobAssignTeamsAndRoles() {
        assertEquals("Assigned Steve to Red", run("/teams set @s 1 Red"));
        // The first player assigned to an empty team is expected to become its leader.
        assertEquals(TeamRole.LEADER, TeamManager.getRole(player.m_20148_()));
        assertTrue(run("/teams set @s 0").startsWith("Integer must not be less than 1, found 0"));
        Monster a = spawn(EntityType.ZOMBIE, 2, 0, 0);
        spawn(EntityType.ZOMBIE, 3, 0, 0);
        spawn(EntityType.ZOMBIE, 4, 0, 0);
        // The message counts every zombie the selector matched, here 3.
        assertEquals("Assigned 3 entities to Red", run("/teams setmob @e[type=zombie] 1 Red"));
        assertEquals(1, TeamManager.getTeamId(a.m_20148_()));

        // limit=1,sort=nearest picks a at x=2, which then holds team 1's leader slot.
        assertEquals("Set role of 1 entities to LEADER in team 1", run("/teams rolemob @e[type=zombie,limit=1,sort=nearest] 1 leader"));
        assertEquals(TeamRole.LEADER, TeamManager.getRole(a.m_20148_()));
        assertEquals(a.m_20148_(), TeamManager.getLeaderUUID(1));
        // Making Steve leader demotes a back to MEMBER, so the team keeps one leader.
        assertEquals("Set role of Steve to LEADER in team 1", run("/teams role Steve 1 leader"));
        assertEquals(TeamRole.MEMBER, TeamManager.getRole(a.m_20148_()));

        ServerPlayer alex = join("Alex", false, 5, 5);
        // From Alex the role subcommand is not accepted at all, so the dispatcher reports an
        // unknown command instead of the failure message.
        assertEquals("Unknown or incomplete command, see below for error at position 0: <--[HERE]", run(alex, "/teams role Steve 1 edge"));
        // Alex was never assigned to team 1, so the role change fails with the combined failure
        // text.
        assertEquals("Failed to set role (check team membership/cap/permission)", run("/teams role Alex 1 edge"));
    }

    @Test
    void aFullTeamTakesNoMoreAndALeaderStaysLeaderWhenTheEdgeCapIsFull() {
        run("/teams set @s 1");
        spawn(EntityType.ZOMBIE, 2, 0, 0);
        spawn(EntityType.ZOMBIE, 3, 0, 0);
        // With the player already in team 1, a size of 2 leaves room for just one zombie, and the
        // single edge slot is expected to be taken by it.
        TeamConfig.COMMON.maxTeamSize.set(2);
        TeamConfig.COMMON.edgeCapPerTeam.set(1);
        try {
            // The player plus the first zombie reach the size of 2, so only 1 of the 2 matched
            // zombies is assigned.
            assertEquals("Assigned 1 entities to Team 1", run("/teams setmob @e[type=zombie] 1"));
            // The only edge slot is full, so moving the leader to edge fails; the check after the
            // restore shows it is still leader.
            assertEquals("Failed to set role (check team membership/cap/permission)", run("/teams role @s 1 edge"));
        } finally {
            // Puts back the values the other tests run with.
            TeamConfig.COMMON.maxTeamSize.set(32);
            TeamConfig.COMMON.edgeCapPerTeam.set(8);
        }
        assertEquals(player.m_20148_(), TeamManager.getLeaderUUID(1));
    }

    @Test
    void leaveAndKickRemoveMembersFromTheirTeams() {
        run("/teams set @s 1");
        Monster z = spawn(EntityType.ZOMBIE, 2, 0, 0);
        spawn(EntityType.ZOMBIE, 3, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        assertEquals("Left team", run("/teams leave"));
        assertEquals("Leave failed (not in a team)", run("/teams leave"));
        // The command source's entity is set to z, so the zombie itself runs /tmteam leave and
        // leaves its own team.
        server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player).withEntity(z), "/tmteam leave");
        assertEquals(0, TeamManager.getTeamId(z.m_20148_()));
        // Leaving also deletes tm_team_id from the zombie's persistent data, not only the
        // manager's record.
        assertFalse(z.getPersistentData().m_128441_("tm_team_id"));
        // Only the zombie still in a team is counted, since z has already left.
        assertEquals("Removed 1 entities from their teams", run("/teams kick @e[type=zombie]"));
        // /tmteam takes the same kick subcommand; with no members left it removes nothing.
        assertEquals("No entities were removed (not in team or invalid targets)", run("/tmteam kick @e[type=zombie]"));
    }

    @Test
    void syncfromnbtPurgeClearallAndRepairleadersRebuildFromStoredState() {
        Monster husk = spawn(EntityType.HUSK, 2, 0, 0);
        // The team id and name are written straight into the husk's NBT without going through
        // TeamManager, so syncfromnbt is what puts it on team 3.
        husk.getPersistentData().m_128405_("tm_team_id", 3);
        husk.getPersistentData().m_128359_("tm_team_name", "Blue");
        assertEquals("Synced 1 entities from ForgeData NBT", run("/teams syncfromnbt @e[type=husk]"));
        assertEquals(3, TeamManager.getTeamId(husk.m_20148_()));
        assertEquals("Blue", TeamManager.buildTeamStateForTeam(3).teams.get(0).name);

        Monster leader = spawn(EntityType.ZOMBIE, 3, 0, 0);
        Monster member = spawn(EntityType.ZOMBIE, 4, 0, 0);
        Monster gone = spawn(EntityType.ZOMBIE, 5, 0, 0);
        // The zombie at x=3 is expected to become team 1's leader.
        run("/teams setmob @e[type=zombie] 1");
        assertEquals(leader.m_20148_(), TeamManager.getLeaderUUID(1));
        gone.m_142687_(Entity.RemovalReason.DISCARDED);
        // Discarding gone leaves one stale entry, which purge 1 removes; purgeall afterwards finds
        // nothing left.
        assertEquals("Purged 1 stale entries from Team 1", run("/teams purge 1"));
        assertEquals("Purged 0 stale entries across all teams", run("/teams purgeall"));

        leader.m_142687_(Entity.RemovalReason.DISCARDED);
        // With the leader discarded, repairleaders is expected to promote the remaining member.
        assertEquals("Repaired leaders for team 1 (1)", run("/teams repairleaders 1"));
        assertEquals(member.m_20148_(), TeamManager.getLeaderUUID(1));

        // Without wipenbt the NBT key stays on the zombie, which lets syncfromnbt restore
        // membership before the wiping clearall below.
        assertEquals("Cleared all teams (wipenbt=false). Affected entities: 0", run("/teams clearall"));
        assertEquals(0, TeamManager.getTeamId(member.m_20148_()));
        assertTrue(member.getPersistentData().m_128441_("tm_team_id"));
        run("/teams syncfromnbt @e[type=zombie]");
        // With wipenbt true the tm_team_id key is removed as well; only the start of the message
        // is checked, because the count is not fixed.
        assertTrue(run("/teams clearall true").startsWith("Cleared all teams (wipenbt=true) Affected entities: "));
        assertFalse(member.getPersistentData().m_128441_("tm_team_id"));
    }

    @Test
    void dumbAndSmartTeamsAndMembersToggleDeserters() {
        Monster leader = spawn(EntityType.ZOMBIE, 2, 0, 0);
        spawn(EntityType.ZOMBIE, 3, 0, 0);
        Monster member = spawn(EntityType.ZOMBIE, 4, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        assertEquals(TeamRole.MEMBER, TeamManager.getRole(member.m_20148_()));
        // dumbteam turns the team's MEMBERs into DESERTERs and smartteam turns them back; team 9
        // does not exist and fails.
        assertEquals("Team 1 set as DUMB team - members converted to deserters", run("/teams dumbteam 1"));
        assertEquals(TeamRole.DESERTER, TeamManager.getRole(member.m_20148_()));
        assertEquals("Team 1 reverted to SMART team - deserters converted back", run("/teams smartteam 1"));
        assertEquals(TeamRole.MEMBER, TeamManager.getRole(member.m_20148_()));
        assertEquals("Failed to set team 9 as dumb (team not found)", run("/teams dumbteam 9"));

        member.setCustomName(Component.m_237113_("Bob"));
        // sort=furthest picks member at x=4, the only zombie named Bob, so the message uses that
        // name.
        assertEquals("Bob converted to DUMB member (deserter)", run("/teams dumbmember @e[type=zombie,limit=1,sort=furthest]"));
        assertEquals("Bob reverted to SMART member", run("/teams smartmember @e[type=zombie,limit=1,sort=furthest]"));
        // The nearest zombie is the leader at x=2; dumbmember refuses it and its role stays
        // LEADER.
        assertEquals("Failed to convert member (not in team, or is leader/edge)", run("/teams dumbmember @e[type=zombie,limit=1,sort=nearest]"));
        assertEquals(TeamRole.LEADER, TeamManager.getRole(leader.m_20148_()));
    }
}
