/*
 * Exercises AllianceManager between two player-led teams. Invite and accept form an alliance of
 * teams 1 and 2. A betray by team 2's leader leaves the alliance standing but marks 2 secretly
 * hostile to 1, not 1 to 2. autoBetrayDetected(1, 2) then ends it, leaving team 1's member set
 * empty, just like that of team 3, which never joined one.
 */
package com.example.teammanagement.alliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.example.teammanagement.LoadedModTest;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

class AllianceManagerTest extends LoadedModTest {

    @Test
    void betrayalStaysSecretAndOneSidedUntilExposedWhichEndsTheAlliance() {
        ServerPlayer alex = join("Alex", false, 5, 0);
        run("/teams set @s 1");
        run("/teams set Alex 2");
        assertTrue(AllianceManager.invite(player, alex));
        assertTrue(AllianceManager.accept(alex, player));
        assertEquals(Set.of(1, 2), AllianceManager.getAllianceMembers(1));

        assertTrue(AllianceManager.betray(alex));
        assertTrue(AllianceManager.isAllied(1, 2));
        assertTrue(AllianceManager.isSecretHostile(2, 1));
        assertFalse(AllianceManager.isSecretHostile(1, 2));

        AllianceManager.autoBetrayDetected(1, 2);
        assertFalse(AllianceManager.isAllied(1, 2));
        assertTrue(AllianceManager.getAllianceMembers(1).isEmpty());
        assertTrue(AllianceManager.getAllianceMembers(3).isEmpty());
    }
}
