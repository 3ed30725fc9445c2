/*
 * Sends each client-to-server and server-to-client message through NetworkHandler and checks the
 * state it changes right after the send, with no ticks in between. The tests therefore depend on
 * delivery finishing inside the send call. The first test builds team 1 from the player and a
 * zombie, then sends one request each for team state, role change, rename and revive. The second
 * feeds the client three server messages and reads the team selector, the action bar and the field
 * checked for a screen.
 */
package com.example.teammanagement.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.client.TeamSelector;
import com.example.teammanagement.client.gui.TeamManagementScreen;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.C2SReviveDowned;
import com.example.teammanagement.network.msg.S2CControllableTeams;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;

class NetworkMessagesTest extends LoadedModTest {

    @Test
    void clientRequestsReachTheirServerEffects() {
        run("/teams set @s 1");
        Monster zombie = spawn(EntityType.ZOMBIE, 3, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        // Both client stores are cleared first, so the count and selection asserted next can only
        // come from the reply to the request below.
        ClientState.clear();
        TeamSelector.reset();

        NetworkHandler.sendToServer(new C2SRequestTeamState());
        assertEquals(1, ClientState.get().teams.size());
        assertEquals(1, TeamSelector.getSelectedTeamId());

        // The role travels as the lowercase text "edge" and must arrive as TeamRole.EDGE on the
        // server.
        NetworkHandler.sendToServer(new C2SChangeRole(zombie.m_20148_(), 1, "edge"));
        assertEquals(TeamRole.EDGE, TeamManager.getRole(zombie.m_20148_()));

        NetworkHandler.sendToServer(new C2SRenameTeam(1, "Bravo"));
        assertEquals("Bravo", TeamManager.buildTeamState().teams.get(0).name);

        Pillager pillager = spawn(EntityType.PILLAGER, 1, 0, 1);
        run("/teams setmob @e[type=pillager] 1");
        // The damage of 100 must leave the pillager downed, which the next line checks before the
        // revive is requested.
        run("/damage @e[type=pillager,limit=1] 100");
        assertTrue(DownedManager.isDowned(pillager));
        NetworkHandler.sendToServer(new C2SReviveDowned(pillager.m_19879_()));
        // Progress is looked up by the same m_19879_ value the request carried and by
        // level.m_46467_().
        assertNotNull(ClientState.getReviveProgressFor(pillager.m_19879_(), level.m_46467_()));
    }

    @Test
    void serverMessagesReachTheClientStateTheySet() {
        // With teams 4 and 9 offered, the selector starts on the first, and cycleNext moves it to
        // the second.
        NetworkHandler.sendTo(player, new S2CControllableTeams(List.of(4, 9)));
        assertEquals(4, TeamSelector.getSelectedTeamId());
        TeamSelector.cycleNext();
        assertEquals(9, TeamSelector.getSelectedTeamId());

        NetworkHandler.sendTo(player, new S2CShowOrderHud("Onslaught!"));
        assertEquals("Onslaught!", actionBar());

        // mc.f_91080_ starts null, so the instance check after the message shows that the message
        // opened the screen.
        assertNull(mc.f_91080_);
        NetworkHandler.sendTo(player, new S2COpenTeamScreen());
        assertInstanceOf(TeamManagementScreen.class, mc.f_91080_);
        assertNotNull(ClientState.get());
    }
}
