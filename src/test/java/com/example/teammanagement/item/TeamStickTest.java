/*
 * Checks the numbered Team Stick: right-clicking a mob assigns it to the stick's team or moves it
 * from another team, and sneaking removes it. Holding a stick makes nearby team mobs glow through
 * a scoreboard team in the team's colour, which is dropped again once the stick is gone.
 */
package com.example.teammanagement.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.team.TeamManager;

import org.junit.jupiter.api.Test;

import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

class TeamStickTest extends LoadedModTest {

    @Test
    void rightClickAssignsOrMovesAndSneakingUnassigns() {
        // Slot 0 holds the team 1 stick and slot 1 the team 2 stick.
        run("/teamassign 2");
        Monster zombie = spawn(EntityType.ZOMBIE, 2, 0, 0);
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        assertEquals("Assigned Zombie to Team 1", actionBar());
        assertEquals(1, TeamManager.getTeamId(zombie.m_20148_()));
        // Assigning also marks the mob persistence required, so it is not despawned.
        assertTrue(zombie.isPersistenceRequired());

        player.setSelectedSlot(1);
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        assertEquals("Moved Zombie to Team 2", actionBar());

        player.setShiftKeyDown(true);
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        // Sneaking removes the mob whichever stick is held; a second sneak-click finds it
        // unassigned and says so.
        assertEquals("Unassigned Zombie from team", actionBar());
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        assertEquals("Entity was not assigned", actionBar());
        assertEquals(0, TeamManager.getTeamId(zombie.m_20148_()));
    }

    @Test
    void holdingAStickMakesNearbyTeamMobsGlowInTheirTeamColour() {
        Monster near = spawn(EntityType.ZOMBIE, 5, 0, 0);
        Monster far = spawn(EntityType.ZOMBIE, 80, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        tick(1);
        // Team mobs do not glow while no stick is held.
        assertFalse(near.hasEffect(MobEffects.f_19619_));

        run("/teamassign 1");
        tick(1);
        assertTrue(near.hasEffect(MobEffects.f_19619_));
        // The zombie at x=5 glows and the one at x=80 is out of range.
        assertFalse(far.hasEffect(MobEffects.f_19619_));
        assertEquals("tm_glow_1", near.m_5647_().m_5758_());
        // near's team must be named tm_glow_1 and coloured BLUE.
        assertEquals(ChatFormatting.BLUE, near.m_5647_().m_7414_());

        player.getInventory().set(0, net.minecraft.world.item.ItemStack.f_41583_);
        tick(40);
        // With the stick's slot overwritten, near has left the glow team 40 ticks later.
        assertNull(near.m_5647_());
    }
}
