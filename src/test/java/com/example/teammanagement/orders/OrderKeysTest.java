/*
 * Drives each order key through the client with press, then ticks the world and checks where team
 * 1's pillagers end up or what they target. The squad helper puts the player and two pillagers in
 * team 1. Enemies are zombies placed in team 2, some with AI turned off so they stay where they
 * were spawned until teleported. Each order test first checks the action-bar text that the press
 * produced, then TeamOrders or the mobs. Movement checks use ranges rather than exact positions.
 */
package com.example.teammanagement.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.Keybinds;

import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The order keys, pressed on the client by the leader, carried out by the team's mobs in the ticking world. */
class OrderKeysTest extends LoadedModTest {

    /**
     * The key is held for exactly one tick, so the client sees a single press, and it is released
     * so later ticks do not see it still held.
     */
    private void press(KeyMapping key) {
        key.setDown(true);
        tick(1);
        key.setDown(false);
    }

    /** Steve leads team 1 with two pillagers beside him. */
    private List<Pillager> squad(double x, double z) {
        run("/teams set @s 1");
        // The second pillager is offset by 1 and 2 from the first: squad(3, 0) gives (3, 0) and
        // (4, 2).
        List<Pillager> squad = List.of(spawn(EntityType.PILLAGER, x, 0, z), spawn(EntityType.PILLAGER, x + 1, 0, z + 2));
        // The selector takes every pillager in the level, so any pillager spawned earlier would
        // also join team 1.
        run("/teams setmob @e[type=pillager] 1");
        return squad;
    }

    /**
     * Compares with ==, so the very same entity object is required.
     */
    private static boolean targets(Mob mob, LivingEntity target) {
        return mob.m_5448_() == target;
    }

    @Test
    void onslaughtSendsTheSquadOnTheLookedAtEnemy() {
        List<Pillager> squad = squad(3, 0);
        Monster zombie = spawn(EntityType.ZOMBIE, 20, 0, 0);
        zombie.setNoAi(true);
        // The zombie goes to team 2, and with its AI off it stays at x = 20 for the squad to
        // reach.
        run("/teams setmob @e[type=zombie] 2");

        player.m_146922_(-90f);
        player.m_146926_(4f);
        press(Keybinds.ONSLAUGHT);
        assertEquals("Onslaught!", actionBar());
        assertEquals(TeamOrders.Order.ONSLAUGHT, TeamOrders.getOrder(1));
        tick(100);
        // The first operand passes the test if the zombie fails m_6084_. Otherwise both pillagers
        // must target it and return more than 8 from m_20185_, having started at 3 and 4.
        assertTrue(!zombie.m_6084_() || squad.stream().allMatch(p -> targets(p, zombie) && p.m_20185_() > 8));
    }

    @Test
    void onslaughtTakesTheEnemyOnTheCrosshairWithOpenAirBehindItOrOthersInView() {
        run("/teams set @s 1");
        Monster ahead = spawn(EntityType.ZOMBIE, 10, 0, 0);
        run("/teams setmob @e[type=zombie] 2");
        player.m_146922_(-90f);
        player.m_146926_(0f);
        press(Keybinds.ONSLAUGHT);
        assertEquals("Onslaught!", actionBar());
        // With a single zombie in team 2, the one ahead must be the threat recorded for team 1.
        assertEquals(ahead.m_20148_(), TeamOrders.getLastThreat(1).entityUuid);

        spawn(EntityType.ZOMBIE, 12, 0, 1);
        // The aimed zombie lies about 12 blocks out, since 10.39² + 6² ≈ 144. The zombie at (12,
        // 0, 1) stays as an alternative that the pick must pass over.
        Monster aimed = spawn(EntityType.ZOMBIE, 10.39, 0, 6);
        // Re-running setmob puts all three zombies in team 2, so the second press must choose
        // among them.
        run("/teams setmob @e[type=zombie] 2");
        player.m_146922_(-60f);
        player.m_146926_(5f);
        press(Keybinds.ONSLAUGHT);
        assertEquals(aimed.m_20148_(), TeamOrders.getLastThreat(1).entityUuid);
    }

    @Test
    void onslaughtWithoutTargetHoldsAndANonLeadersOrderIsIgnored() {
        squad(3, 0);
        // No facing is set and no enemy exists, so this press finds no target.
        press(Keybinds.ONSLAUGHT);
        List<String> told = mc.f_91074_.messages.stream().map(m -> m.text()).toList();
        // Only the last two messages are compared, so chat from setup does not matter. The order
        // then stays NONE instead of becoming ONSLAUGHT.
        assertEquals(List.of("\u00a7e[Team] No target found. Holding position.", "Hold"), told.subList(told.size() - 2, told.size()));
        assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(1));

        join("Alex", false, 0, 5);
        run("/teams set Alex 1");
        run("/teams role Alex 1 leader");
        // The count taken before the press makes the check below look only at messages that arrive
        // after it. Once Alex leads team 1, the player's press must produce none.
        int shown = mc.f_91074_.messages.size();
        press(Keybinds.MARCH);
        assertEquals(List.of(), mc.f_91074_.messages.subList(shown, mc.f_91074_.messages.size()));
        assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(1));
    }

    @Test
    void retreatRingsTheSquadAroundTheLeader() {
        List<Pillager> squad = squad(25, 0);
        press(Keybinds.RETREAT);
        assertEquals("RETREAT", actionBar());
        tick(200);
        // Each pillager starts about 25 blocks out and must end in a ring between 5 and 9 blocks
        // from the player after 200 ticks.
        assertTrue(squad.stream().allMatch(p -> p.m_20270_(player) >= 5 && p.m_20270_(player) <= 9));
    }

    @Test
    void marchHasTheSquadFollowTheLeader() {
        List<Pillager> squad = squad(3, 0);
        press(Keybinds.MARCH);
        assertEquals("March!", actionBar());
        // The player moves 40 blocks away after the order, so only following can bring the squad
        // back within 16.
        run("/tp @s 0 0 40");
        tick(200);
        assertTrue(squad.stream().allMatch(p -> p.m_20270_(player) <= 16));
    }

    @Test
    void ambushTucksTheSquadBehindPlacedBlocks() {
        List<Pillager> squad = squad(0, 3);
        // Builds a stone wall two blocks high at x = 12, running from z = -14 to 14, between the
        // squad's start and the zone looked at.
        for (int z = -14; z <= 14; z++)
            for (int y = 0; y < 2; y++) level.setBlockAndUpdate(new BlockPos(12, y, z), Blocks.STONE.defaultBlockState());
        player.m_146922_(-90f);
        player.m_146926_(-5f);
        press(Keybinds.AMBUSH);
        assertEquals("Ambush", actionBar());
        // The zone is read right after the press, before any ticking. Each pillager's ray to it
        // must later hit a block while its m_20185_ is above 6, past its start near 0.
        Vec3 zone = TeamOrders.getLastThreat(1).pos;
        tick(100);
        for (Pillager p : squad) {
            // With COLLIDER and fluids ignored, only solid blocks end the ray, so a BLOCK result
            // means the zone is out of sight.
            BlockHitResult sight = level.m_45547_(new ClipContext(p.m_146892_(), zone, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            assertEquals(HitResult.Type.BLOCK, sight.m_6662_());
            assertTrue(p.m_20185_() > 6);
        }
    }

    @Test
    void suppressionSpawnsMarkerStandsThatTheShootersFireAt() {
        List<Pillager> squad = squad(0, 3);
        player.m_146922_(-90f);
        player.m_146926_(5f);
        press(Keybinds.SUPPRESSION);
        assertEquals("Suppression!", actionBar());
        List<ArmorStand> stands = level.m_6443_(ArmorStand.class, new AABB(0, -5, -20, 40, 10, 20), s -> s.m_19880_().contains("tm_suppression_dummy"));
        // Exactly 12 tagged stands are expected in the 40 by 40 box in front of the player.
        assertEquals(12, stands.size());
        tick(40);
        // One shooter aiming at a stand after 40 ticks is enough.
        assertTrue(squad.stream().anyMatch(p -> stands.contains(p.m_5448_())));
        press(Keybinds.MARCH);
        // The predicate counts every armor stand, tagged or not, so MARCH must leave the box with
        // none.
        assertEquals(0, level.m_6443_(ArmorStand.class, new AABB(0, -5, -20, 40, 10, 20), s -> true).size());
    }

    @Test
    void pincerSplitsTheSquadAroundThePingedFocus() {
        List<Pillager> squad = squad(3, 0);
        Monster zombie = spawn(EntityType.ZOMBIE, 16, 0, 0);
        zombie.setNoAi(true);
        run("/teams setmob @e[type=zombie] 2");
        // The pillagers are turned and ticked 5 times so that the ping manager records the zombie
        // as team 1's active target before the pincer.
        squad.forEach(p -> p.m_146922_(-90f));
        tick(5);
        assertEquals(zombie, TeamPingManager.getActiveTargetEntity(1));
        // Moving the zombie to x = 46 after the ping checks that the pincer goes after the pinged
        // entity, not the spot where it was seen.
        run("/tp @e[type=zombie] 46 0 0");
        press(Keybinds.PINCER);
        assertEquals("Pincer", actionBar());
        tick(200);
        // Each pillager must end 14 blocks from the zombie, give or take 2.5, and the two must be
        // more than 8 apart, so they do not stand together.
        for (Pillager p : squad) assertEquals(14, p.m_20270_(zombie), 2.5);
        assertTrue(squad.get(0).m_20270_(squad.get(1)) > 8);
    }

    @Test
    void lookoutSendsTheEdgeOutAndBackWithItsReport() {
        Pillager edge = squad(2, 0).get(0);
        level.setBlockAndUpdate(new BlockPos(30, 0, 0), Blocks.STONE.defaultBlockState());
        player.m_146922_(-90f);
        player.m_146926_(2f);
        press(Keybinds.LOOKOUT);
        assertEquals("Lookout set", actionBar());
        double farthest = 0;
        // Polls every 20 ticks for up to 60 rounds, 1200 ticks in all. It stops once the report
        // shows and keeps the largest distance the first pillager reached from the player.
        for (int i = 0; i < 60 && !"No enemy found.".equals(actionBar()); i++) {
            tick(20);
            farthest = Math.max(farthest, edge.m_20270_(player));
        }
        assertEquals("No enemy found.", actionBar());
        // A distance beyond 20 followed by one under 8 means the pillager went out and came back
        // before the report.
        assertTrue(farthest > 20 && edge.m_20270_(player) < 8);

        spawn(EntityType.ZOMBIE, 40, 0, 0).setNoAi(true);
        run("/teams setmob @e[type=zombie] 2");
        press(Keybinds.LOOKOUT);
        tick(400);
        // The report gives a direction letter, the distance and the type, so the zombie at x = 40
        // reads E and 40m.
        assertEquals("Threat E (40m): Zombie", actionBar());
    }
}
