/*
 * Checks the alliance commands by their reply text. Covered are who may invite and accept, the
 * info listing with prestige, leaving, and the secret /betray, which only ends the alliance once
 * the betrayed leader runs /betray_detected. invite_team forms an alliance at once with a mob-led
 * team but only sends an invite to a player-led one.
 */
package com.example.teammanagement.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.alliance.AllianceManager;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

class AllianceCommandsTest extends LoadedModTest {

    @Test
    void leadersInviteAcceptLeaveAndListTheirAlliance() {
        ServerPlayer alex = join("Alex", false, 5, 0);
        ServerPlayer mia = join("Mia", false, 6, 0);
        run("/teams set @s 1");
        run("/teams set Mia 2");
        run("/teams set Alex 2");
        assertEquals("Not in any alliance. Prestige: 100", run("/alliance info"));
        assertEquals("Invite failed (check leader status and teams)", run(mia, "/alliance invite Steve"));
        assertEquals("Invited Alex to form an alliance", run("/alliance invite Alex"));
        // Accepting needs a pending invite from the named player, so naming the wrong inviter
        // fails.
        assertEquals("Accept failed (check invite and prestige)", run(alex, "/alliance accept Mia"));
        assertEquals("Alliance accepted with Steve", run(alex, "/alliance accept Steve"));
        assertEquals("Alliance members: 2, Your prestige: 100\n - Team 1: Steve\n - Team 2: Alex", run("/alliance info"));
        assertEquals("Left alliance", run(alex, "/alliance leave"));
        assertFalse(AllianceManager.isAllied(1, 2));
        // A second leave fails because the alliance is already gone.
        assertEquals("Leave failed (not in alliance or not leader)", run(alex, "/alliance leave"));
        // A freshly joined player with no team gets the not-in-team form of the info reply.
        assertEquals("Not in a team. Prestige: 100", run(join("Noor", false, 0, 9), "/alliance info"));
    }

    @Test
    void inviteTeamFormsAtOnceWithAMobLedTeamAndWaitsForAPlayerLeader() {
        join("Alex", false, 5, 0);
        run("/teams set @s 1");
        run("/teams set Alex 2");
        spawn(EntityType.ZOMBIE, 3, 0, 3);
        run("/teams setmob @e[type=zombie] 3");
        assertEquals("Alliance formed with Team 3 (auto-accepted)", run("/alliance invite_team 3"));
        assertEquals("Invite sent to Team 2", run("/alliance invite_team 2"));
        assertEquals("Invite failed (check leader status, teams, or prestige)", run("/alliance invite_team 7"));
        // Zero is rejected by the command's integer argument bound before any alliance logic runs.
        assertTrue(run("/alliance invite_team 0").startsWith("Integer must not be less than 1, found 0"));
    }

    @Test
    void betrayIsSecretUntilTheBetrayedLeaderChecksIt() {
        ServerPlayer alex = join("Alex", false, 5, 0);
        run("/teams set @s 1");
        run("/teams set Alex 2");
        run("/alliance invite Alex");
        run(alex, "/alliance accept Steve");
        // Before any betrayal the check runs but leaves the alliance standing.
        assertEquals("Betrayal check processed for Alex", run("/betray_detected Alex"));
        assertTrue(AllianceManager.isAllied(1, 2));
        assertEquals("You have secretly left the alliance", run(alex, "/betray"));
        // After /betray the teams still show as allied, because the betrayal stays secret until
        // the check.
        assertTrue(AllianceManager.isAllied(1, 2));
        assertEquals("Betrayal check processed for Alex", run("/betray_detected Alex"));
        assertFalse(AllianceManager.isAllied(1, 2));
        assertEquals("Betray failed (not in alliance or not leader)", run(alex, "/betray"));
        // Once the alliance has ended, both betraying again and checking again fail.
        assertEquals("Betrayal check failed (check leader status and prestige)", run("/betray_detected Alex"));
    }
}
