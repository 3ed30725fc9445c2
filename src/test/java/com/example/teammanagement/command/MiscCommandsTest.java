/*
 * Exercises two commands in a loaded game: /tmrevive, which revives the downed mob nearest the
 * caller or every downed mob a selector matches, and /teammanagement, which opens the management
 * screen or prints pathfinding and performance counters. Each test sends commands through run and
 * checks the returned feedback text against DownedManager state.
 */
package com.example.teammanagement.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.gui.TeamManagementScreen;
import com.example.teammanagement.downed.DownedManager;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;

class MiscCommandsTest extends LoadedModTest {

    @Test
    void tmreviveRevivesTheNearestDownedOrTheGivenTargets() {
        assertEquals("No downed mob found nearby", run("/tmrevive"));
        Pillager a = spawn(EntityType.PILLAGER, 2, 0, 0);
        Pillager b = spawn(EntityType.PILLAGER, 30, 0, 0);
        // Both pillagers join team 1 before any damage, so the 100 damage below is expected to
        // down them rather than kill them.
        run("/teams setmob @e[type=pillager] 1");
        run("/damage @e[type=pillager,limit=1,sort=nearest] 100");
        run("/damage @e[type=pillager,limit=1,sort=furthest] 100");
        assertTrue(DownedManager.isDowned(a) && DownedManager.isDowned(b));
        // With no selector, only the nearer pillager is revived (a at x=2, not b at x=30), and the
        // message names it instead of giving a count.
        assertEquals("Revived Pillager", run("/tmrevive"));
        assertFalse(DownedManager.isDowned(a));
        assertTrue(DownedManager.isDowned(b));
        assertEquals("Revived 1 mobs", run("/tmrevive @e[type=pillager]"));
        assertFalse(DownedManager.isDowned(b));
        // A second pass with the same selector finds nothing downed and reports that instead of a
        // zero count.
        assertEquals("No downed mobs revived", run("/tmrevive @e[type=pillager]"));
    }

    @Test
    void teammanagementOpensTheScreenAndPrintsPathfindingStats() {
        run("/teammanagement");
        assertInstanceOf(TeamManagementScreen.class, mc.f_91080_);
        assertTrue(run("/teammanagement pfstats").startsWith("PFStats: moveTo issued="));
        // In a fresh test perfstats ends with the pathfinding line, with every counter still zero.
        assertTrue(run("/teammanagement perfstats").endsWith("PFStats: moveTo issued=0 droppedDelta=0 droppedCooldown=0 fallback=0/0"));
    }
}
