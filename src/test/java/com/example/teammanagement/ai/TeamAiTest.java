/*
 * Integration tests of the team AI in a loaded world. Each test builds teams through /teams
 * commands or the spawn helpers, advances the server with tick(n), and then checks the shared team
 * order in TeamOrders, roles in TeamManager, mob targets, positions, action-bar text and installed
 * goals. Orders are issued from the host player with a single keybind press. Config values that a
 * test changes are set back in a finally block so that later tests run with the usual values.
 * Results depend on state carried across ticks, so the order of commands and the tick counts
 * matter.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.client.Keybinds;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** The team AI that runs without a key: commanders, directives, targeting rules, reports and the goals installed by role. */
class TeamAiTest extends LoadedModTest {

    /**
     * Holds the key down for exactly one tick and then releases it, so each call counts as a
     * single press of the bound order.
     */
    private void press(KeyMapping key) {
        key.setDown(true);
        tick(1);
        key.setDown(false);
    }

    /** A zombie of the given team that stands still where it is put. */
    private Monster dummy(double x, double z, int team) {
        Monster zombie = spawn(EntityType.ZOMBIE, x, 0, z);
        zombie.setNoAi(true);
        TeamManager.assignToTeam(player, zombie, team, null);
        return zombie;
    }

    /** Steve leads team 1; pillagers join it, looking east. */
    private List<Pillager> squad(double... xz) {
        run("/teams set @s 1");
        java.util.ArrayList<Pillager> out = new java.util.ArrayList<>();
        // xz holds flattened (x, z) pairs, so squad(2, 0, 3, 2) spawns pillagers at x=2,z=0 and
        // x=3,z=2.
        for (int i = 0; i < xz.length; i += 2) out.add(spawn(EntityType.PILLAGER, xz[i], 0, xz[i + 1]));
        run("/teams setmob @e[type=pillager] 1");
        out.forEach(p -> p.m_146922_(-90f));
        return out;
    }

    /**
     * Uses isInstance on each entry's goal, so a subclass of the given goal class also counts as
     * present.
     */
    private static boolean has(GoalSelector selector, Class<?> goal) {
        return selector.m_148105_().stream().anyMatch(w -> goal.isInstance(w.m_26015_()));
    }

    /**
     * Counts ArmorStand entities in the box from -128 to 128 on x and z whose collection contains
     * tm_suppression_dummy; the suppression tests expect 12 once the order switches.
     */
    private int stands() {
        return level.m_6443_(ArmorStand.class, new AABB(-128, -8, -128, 128, 16, 128), s -> s.m_19880_().contains("tm_suppression_dummy")).size();
    }

    @Test
    void commanderMarchesAPlayerLedSquadAndSwitchesPostureOnContact() {
        Pillager edge = squad(2, 0).get(0);
        tick(20);
        assertEquals(TeamOrders.Order.MARCH, TeamOrders.getOrder(1));
        // Yaw 90 turns the edge toward negative x, where the team 2 dummy is placed 16 blocks out;
        // that contact is what must switch the team from MARCH to SUPPRESSION within 30 ticks.
        edge.m_146922_(90f);
        dummy(-16, 0, 2);
        tick(30);
        assertEquals(TeamOrders.Order.SUPPRESSION, TeamOrders.getOrder(1));
        assertEquals(12, stands());
    }

    @Test
    void mobLeaderDirectsItsSquadOntoANearbyEnemy() {
        List<Pillager> squad = List.of(spawn(EntityType.PILLAGER, 0, 0, 40), spawn(EntityType.PILLAGER, 1, 0, 42));
        run("/teams setmob @e[type=pillager] 3");
        tick(2);
        assertEquals(TeamOrders.Order.MARCH, TeamOrders.getOrder(3));
        Monster zombie = dummy(0, 50, 4);
        tick(80);
        assertEquals(TeamOrders.Order.ONSLAUGHT, TeamOrders.getOrder(3));
        // Either outcome passes: the zombie is already dead, or it is still alive and at least one
        // squad pillager has it as its target.
        assertTrue(!zombie.m_6084_() || squad.stream().anyMatch(p -> p.m_5448_() == zombie));
    }

    @Test
    void mobLeaderSuppressesAFocusThatWentOutOfSight() {
        spawn(EntityType.PILLAGER, 0, 0, 40);
        spawn(EntityType.PILLAGER, 1, 0, 42);
        run("/teams setmob @e[type=pillager] 3");
        dummy(0, 62, 4);
        tick(2);
        // A stone wall 41 blocks wide and 4 high at z=56 goes up after the first two ticks,
        // cutting sight between the squad near z=40 and the dummy at z=62, so the leader must fall
        // back to SUPPRESSION rather than ONSLAUGHT.
        for (int x = -20; x <= 20; x++) for (int y = 0; y < 4; y++) level.setBlockAndUpdate(new BlockPos(x, y, 56), Blocks.STONE.defaultBlockState());
        tick(80);
        assertEquals(TeamOrders.Order.SUPPRESSION, TeamOrders.getOrder(3));
        assertEquals(12, stands());
    }

    @Test
    void triangulationLeadsAnEnemyLeaderTowardAPlayerGivingOrders() {
        Pillager leader = enemySquadWithTaggedEdge();
        press(Keybinds.MARCH);
        // The closest distance is taken over 200 ticks; under 60 blocks counts as the enemy leader
        // having been drawn toward the player after the MARCH press.
        assertTrue(closestApproach(leader, player, 200) < 60);
    }

    @Test
    void teamMobsIgnoreOutsidersUntilHitAndReactToNewEnemiesLate() {
        Monster zombie = spawn(EntityType.ZOMBIE, 2, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        // The player is on no team, so sixty ticks without a target show that the team mob leaves
        // outsiders alone.
        tick(60);
        assertNull(zombie.m_5448_());
        // Damage attributed to the player is what makes the zombie take the player as its target.
        run("/damage @e[type=zombie,limit=1] 1 minecraft:player_attack by Steve");
        tick(40);
        assertEquals(player, zombie.m_5448_());

        Pillager pillager = spawn(EntityType.PILLAGER, 0, 0, 40);
        run("/teams setmob @e[type=pillager] 8");
        pillager.m_146922_(-90f);
        Monster enemy = dummy(10, 40, 2);
        // Five ticks after the enemy appears the pillager still has no target; by 65 ticks it must
        // have engaged it, unless the enemy is already dead.
        tick(5);
        assertNull(pillager.m_5448_());
        tick(60);
        assertTrue(pillager.m_5448_() == enemy || !enemy.m_6084_());
    }

    @Test
    void teamMobsNeverTurnOnTheirOwnSide() {
        Pillager mate = spawn(EntityType.PILLAGER, 4, 0, 0);
        // Before joining a team the pillager hunts the player; the loop waits up to 200 ticks for
        // this so the test starts from a real hostile target.
        for (int i = 0; i < 200 && mate.m_5448_() != player; i++) tick(1);
        assertEquals(player, mate.m_5448_());
        run("/teams set @s 1");
        run("/teams setmob @e[type=pillager] 1");
        // Two ticks after both the player and the pillager are on team 1, that target must be
        // cleared.
        tick(2);
        assertNull(mate.m_5448_());

        Monster enemy = dummy(8, 0, 2);
        // The same player-attributed damage goes to the teammate and to the team 2 zombie; only
        // the enemy is expected to lose health.
        run("/damage @e[type=pillager,limit=1] 4 minecraft:player_attack by Steve");
        run("/damage @e[type=zombie,limit=1] 4 minecraft:player_attack by Steve");
        assertEquals(mate.m_21233_(), mate.m_21223_());
        assertTrue(enemy.m_21223_() < enemy.m_21233_());
    }

    @Test
    void anEdgeSightingBecomesTheTeamFocusAndEveryMemberEngages() {
        List<Pillager> squad = squad(20, 0, 20, 6);
        press(Keybinds.ONSLAUGHT);
        // Facing is set again after the press so both pillagers look toward the dummies at x=30
        // and x=32.
        squad.forEach(p -> p.m_146922_(-90f));
        Monster spotted = dummy(32, 0, 2);
        Monster other = dummy(30, 7, 2);
        tick(5);
        // Within five ticks the first dummy sighted is both the team's active ping target and its
        // last threat; after 40 more ticks each member targets one of the two dummies.
        assertEquals(spotted, TeamPingManager.getActiveTargetEntity(1));
        assertEquals(spotted.m_20148_(), TeamOrders.getLastThreat(1).entityUuid);
        tick(40);
        assertTrue(squad.stream().allMatch(p -> p.m_5448_() == spotted || p.m_5448_() == other));
    }

    @Test
    void anEdgeRunsBackToTellItsPlayerLeaderOfAThreat() {
        Pillager edge = squad(10, 0).get(0);
        press(Keybinds.ONSLAUGHT);
        assertEquals("Hold", actionBar());
        // Two hundred ticks let the squad settle into the hold before the enemy appears.
        tick(200);
        edge.m_146922_(-90f);
        dummy(40, 0, 2);
        tick(60);
        // The report gives bearing, distance and type, and 40m matches the dummy at x=40 from the
        // origin; the edge has to come back within 3 blocks of the player to deliver it.
        assertEquals("Threat E (40m): Zombie", actionBar());
        assertTrue(edge.m_20270_(player) <= 3);
    }

    @Test
    void anIdleEdgeScoutsASoundAndReportsBack() {
        Pillager edge = squad(2, 0).get(0);
        press(Keybinds.ONSLAUGHT);
        tick(200);
        // The sound is at (20, 0, 12), about 23 blocks from the origin; the edge's distance from
        // the player, sampled every 10 ticks for 400 ticks, must pass 18 to show it went to scout,
        // and since nothing is there it reports that no enemy was found.
        level.playSound(null, 20, 0, 12, SoundEvent.m_262824_(new ResourceLocation("minecraft", "block.stone.break")), SoundSource.PLAYERS, 2f, 1f);
        double farthest = 0;
        for (int i = 0; i < 40; i++) {
            tick(10);
            farthest = Math.max(farthest, edge.m_20270_(player));
        }
        assertTrue(farthest > 18);
        assertEquals("No enemy found.", actionBar());
    }

    @Test
    void anIsolatedMemberRegroups() {
        List<Pillager> squad = squad(2, 0, 3, 2);
        press(Keybinds.ONSLAUGHT);
        // The member is found by role, not by list position.
        Pillager member = squad.stream().filter(p -> TeamManager.getRole(p.m_20148_()) == TeamRole.MEMBER).findFirst().get();
        // Moved 32 blocks away, the member must come back below x=20 within 200 ticks.
        member.m_6034_(32, 0, 0);
        tick(200);
        assertTrue(member.m_20185_() < 20);
    }

    @Test
    void aMobHitByAnUnseenAttackerFleesToATeammateAndMayDesert() {
        List<Pillager> squad = squad(20, 0, 28, 0);
        press(Keybinds.ONSLAUGHT);
        // A five-block stone wall at x=17 stands between the shooter at x=16 and the nearest
        // pillager at x=20, so the attacker is unseen.
        for (int z = -2; z <= 2; z++) level.setBlockAndUpdate(new BlockPos(17, 1, z), Blocks.STONE.defaultBlockState());
        join("Alex", false, 16, 0);
        run("/teams set Alex 2");
        // A threshold of 8 blocks and 5 grace ticks let the flight within 60 ticks turn the mob
        // into a deserter; the finally block sets 64 and 200 again.
        TeamConfig.COMMON.deserterDistanceThreshold.set(8.0);
        TeamConfig.COMMON.deserterGraceTicks.set(5);
        try {
            run("/damage @e[type=pillager,limit=1,sort=nearest] 1 minecraft:player_attack by Alex");
            tick(60);
        } finally {
            TeamConfig.COMMON.deserterDistanceThreshold.set(64.0);
            TeamConfig.COMMON.deserterGraceTicks.set(200);
        }
        // The hit pillager, starting at x=20, must end up past x=24, on the side of its teammate
        // at x=28.
        assertTrue(squad.get(0).m_20185_() > 24);
        // The last threat recorded for team 1 carries the name of the player who shot.
        assertEquals("Alex", TeamOrders.getLastThreat(1).name);
        assertEquals(TeamRole.DESERTER, TeamManager.getRole(squad.get(0).m_20148_()));
    }

    @Test
    void aTeamMobLoadedIntoTheWorldLooksTowardSounds() {
        Monster zombie = spawn(EntityType.ZOMBIE, 0, 0, 30);
        run("/teams setmob @e[type=zombie] 5");
        // The zombie is taken out of the level and handed back through m_7967_, so the sound
        // reaction must work after the team mob is loaded again.
        level.removeEntity(zombie);
        level.m_7967_(zombie);
        level.playSound(null, 8, 0, 30, SoundEvent.m_262824_(new ResourceLocation("minecraft", "block.stone.break")), SoundSource.PLAYERS, 1f, 1f);
        tick(20);
        // The sound at x=8 in the zombie's own z row lies straight along +x, so the x component of
        // m_20252_(1f) must pass 0.9.
        assertTrue(zombie.m_20252_(1f).f_82479_ > 0.9);
    }

    @Test
    void teamMobsAtTheWorldBorderWalkBackInside() {
        level.m_6857_().setSize(50);
        Monster zombie = spawn(EntityType.ZOMBIE, 24, 0, 0);
        run("/teams setmob @e[type=zombie] 6");
        // Starting at x=24 near the edge of a 50-wide border, the zombie must walk back below x=21
        // within 100 ticks.
        tick(100);
        assertTrue(zombie.m_20185_() < 21);
    }

    @Test
    void goalsAreInstalledByRoleRefreshedAndStrippedFromDeserters() {
        for (int x = 0; x < 3; x++) spawn(EntityType.PILLAGER, x, 0, 0);
        run("/teams setmob @e[type=pillager] 7");
        List<Pillager> team = level.m_6443_(Pillager.class, new AABB(-5, -1, -5, 5, 3, 5), p -> true);
        // The three pillagers of team 7 are split into leader, edge and member, and each is
        // checked for its own role goal; all of them must also carry the enemy-target and border
        // goals.
        Pillager leader = (Pillager) TeamManager.getLeaderEntity(7);
        Pillager edge = team.stream().filter(p -> TeamManager.getRole(p.m_20148_()) == TeamRole.EDGE).findFirst().get();
        Pillager member = team.stream().filter(p -> TeamManager.getRole(p.m_20148_()) == TeamRole.MEMBER).findFirst().get();
        assertTrue(has(leader.f_21345_, MobLeaderDirectiveGoal.class) && has(edge.f_21345_, TeamLookoutGoal.class) && has(member.f_21345_, TeamMarchGoal.class));
        assertTrue(team.stream().allMatch(p -> has(p.f_21346_, TeamEnemyTargetGoal.class) && has(p.f_21345_, WorldBorderNudgeGoal.class)));

        // Removing the edge's TeamOnslaughtGoal and then waiting 220 ticks checks that the goals
        // are refreshed and the missing one is put back.
        edge.f_21345_.m_148105_().stream().filter(w -> w.m_26015_() instanceof TeamOnslaughtGoal).findFirst().ifPresent(w -> edge.f_21345_.m_25363_(w.m_26015_()));
        assertFalse(has(edge.f_21345_, TeamOnslaughtGoal.class));
        tick(220);
        assertTrue(has(edge.f_21345_, TeamOnslaughtGoal.class));

        // The player moves to z=20 and the member to z=18, so sort=nearest in the rolemob command
        // picks that member.
        run("/tp @s 0 0 20");
        member.m_6034_(0, 0, 18);
        run("/teams rolemob @e[type=pillager,limit=1,sort=nearest] 7 deserter");
        assertEquals(TeamRole.DESERTER, TeamManager.getRole(member.m_20148_()));
        // A deserter loses the march and team-target goals but gains the flee goal.
        assertFalse(has(member.f_21345_, TeamMarchGoal.class) || has(member.f_21346_, TeamEnemyTargetGoal.class));
        assertTrue(has(member.f_21345_, FallbackFleeUnseenAttackerGoal.class));
    }

    @Test
    void aLookoutEdgesDeathIsReportedAndItsPlaceFilled() {
        run("/teams set @s 1");
        for (int z = 0; z < 3; z++) spawn(EntityType.ZOMBIE, 2, 0, z * 2);
        run("/teams setmob @e[type=zombie] 1");
        // The stone block at x=30 and the player's facing give the lookout order a spot to aim at.
        level.setBlockAndUpdate(new BlockPos(30, 0, 0), Blocks.STONE.defaultBlockState());
        player.m_146922_(-90f);
        player.m_146926_(2f);
        press(Keybinds.LOOKOUT);
        tick(20);
        // The lookout that was sent out is looked up through the level from LookoutManager's
        // assigned value and then killed.
        Monster edge = (Monster) level.m_8791_(com.example.teammanagement.orders.LookoutManager.get(1).assigned);
        edge.m_6074_();
        assertEquals("Lookout lost", actionBar());
        // Exactly one other zombie must now hold the edge role, filling the dead lookout's place.
        assertEquals(1, level.m_6443_(Monster.class, new AABB(-40, -1, -40, 40, 3, 40), m -> m != edge && TeamManager.getRole(m.m_20148_()) == TeamRole.EDGE).size());
    }

    @Test
    void aDownedGunnersCoverLiesOnTheGroundBehindTheWall() {
        run("/teams set @s 1");
        // The wall at x=6 is 7 blocks wide and 2 high; the attacker at x=-4 is west of the gunner
        // at x=2, so cover behind the wall means x above 6, and cover[1] of 0 means ground level.
        for (int z = -3; z <= 3; z++) for (int y = 0; y < 2; y++) level.setBlockAndUpdate(new BlockPos(6, y, z), Blocks.STONE.defaultBlockState());
        spawn(EntityType.ZOMBIE, -4, 0, 0).setNoAi(true);
        Pillager gunner = spawn(EntityType.PILLAGER, 2, 0, 0);
        run("/teams setmob @e[type=pillager] 1");
        run("/damage @e[type=pillager,limit=1] 50 minecraft:generic by @e[type=zombie,limit=1]");
        tick(20);
        // Cover positions come from the client snapshot, keyed by the gunner's entity id.
        double[] cover = ClientState.getDownedCoverPosSnapshot(level.m_46467_()).get(gunner.m_19879_());
        assertTrue(cover[0] > 6);
        assertEquals(0.0, cover[1]);
    }

    @Test
    void anAmbushingMemberShootsBrieflyThenHidesAgain() {
        Pillager member = squad(0, 3).get(0);
        player.m_146922_(90f);
        player.m_146926_(-5f);
        // Passive-targeting prevention is off so the member may pick the zombie on its own; the
        // finally block turns it back on.
        TeamConfig.COMMON.preventPassiveTargeting.set(false);
        try {
            press(Keybinds.AMBUSH);
            tick(100);
            // The zombie appears 10 blocks toward negative x from the member, once the ambush has
            // had 100 ticks to set up.
            Monster zombie = spawn(EntityType.ZOMBIE, member.m_20185_() - 10, 0, member.m_20189_());
            zombie.setNoAi(true);
            boolean engaged = false, hid = false;
            // The loop stops once the member has targeted the zombie at least once and then
            // dropped its target while the zombie is still alive, which is the hiding step; it
            // gives up after 200 ticks.
            for (int i = 0; i < 200 && !hid; i++) {
                tick(1);
                engaged |= member.m_5448_() == zombie;
                hid = engaged && member.m_5448_() == null && zombie.m_6084_();
            }
            assertTrue(hid);
        } finally {
            TeamConfig.COMMON.preventPassiveTargeting.set(true);
        }
    }

    @Test
    void anAmbushCutShortByAnUnseenAttackerStillEngagesOnceReissued() {
        Pillager member = squad(0, 3).get(0);
        player.m_146922_(90f);
        player.m_146926_(-5f);
        TeamConfig.COMMON.preventPassiveTargeting.set(false);
        // Reaction delay is also off, so the renewed engagement is checked without the extra wait.
        TeamConfig.COMMON.enableReactionDelay.set(false);
        try {
            press(Keybinds.AMBUSH);
            tick(100);
            spawn(EntityType.ZOMBIE, member.m_20185_() + 3, 0, member.m_20189_()).setNoAi(true);
            // A hit from a zombie 3 blocks away cuts the ambush short; that zombie is then killed
            // and the ambush reissued, and a fresh zombie must still be engaged within 100 ticks.
            run("/damage @e[type=pillager,limit=1] 1 minecraft:mob_attack by @e[type=zombie,limit=1]");
            tick(1);
            run("/kill @e[type=zombie]");
            press(Keybinds.AMBUSH);
            tick(150);
            Monster zombie = spawn(EntityType.ZOMBIE, member.m_20185_() - 10, 0, member.m_20189_());
            zombie.setNoAi(true);
            for (int i = 0; i < 100 && member.m_5448_() != zombie; i++) tick(1);
            assertEquals(zombie, member.m_5448_());
        } finally {
            TeamConfig.COMMON.preventPassiveTargeting.set(true);
            TeamConfig.COMMON.enableReactionDelay.set(true);
        }
    }

    @Test
    void marchingMembersKeepTheirSlotsInsteadOfCrowdingTheStillLeader() {
        List<Pillager> squad = squad(3, 0, 4, 2, 2, 3, -3, 1, -2, -3);
        press(Keybinds.MARCH);
        tick(250);
        // After 250 ticks of marching, at least one of the five pillagers must stand more than 2.2
        // blocks from the player.
        assertTrue(squad.stream().anyMatch(p -> p.m_20270_(player) > 2.2), squad.toString());
    }

    @Test
    void aTriangulatingLeaderSettlesAtItsDestinationByTheWorldBorder() {
        level.m_6857_().setSize(100);
        run("/teams set @s 1");
        spawn(EntityType.PILLAGER, 0, 0, 10);
        spawn(EntityType.PILLAGER, 2, 0, 11);
        run("/teams setmob @e[type=pillager] 3");
        Pillager edge = level.m_6443_(Pillager.class, new AABB(-5, -1, 5, 5, 3, 15), p -> TeamManager.getRole(p.m_20148_()) == TeamRole.EDGE).get(0);
        // Both tags are set on the edge before the march so that team 3's leader triangulates.
        edge.m_20049_("tm_triangulation");
        edge.m_20049_("ArmyXXLQ");
        Pillager leader = (Pillager) TeamManager.getLeaderEntity(3);
        // The player moves to z=100, far past the edge of the 100-wide border set above.
        run("/tp @s 0 0 100");
        // Regrouping is off so it cannot pull the leader back during the measurement; the finally
        // block turns it on again.
        TeamConfig.COMMON.regroupEnabled.set(false);
        try {
            press(Keybinds.MARCH);
            tick(300);
            // After 300 ticks to arrive, the leader's z over the next 200 ticks must stay within a
            // band under 1.5 blocks, showing it settled instead of oscillating.
            double min = leader.m_20189_(), max = min;
            for (int i = 0; i < 200; i++) {
                tick(1);
                min = Math.min(min, leader.m_20189_());
                max = Math.max(max, leader.m_20189_());
            }
            assertTrue(max - min < 1.5, min + ".." + max);
        } finally {
            TeamConfig.COMMON.regroupEnabled.set(true);
        }
    }
}
