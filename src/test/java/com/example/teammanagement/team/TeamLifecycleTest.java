/*
 * Runs player and mob lifecycle events through a loaded server and checks that team membership,
 * roles and leadership survive them. Config flags changed inside a test are put back in a finally
 * block, so later tests see them at their normal values. Other tests post Forge events directly, a
 * level save and a config load, and then inspect the scoreboard and the armor stands left behind.
 */
package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.config.ConfigMigration;
import com.example.teammanagement.config.TeamConfig;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Lifecycle jobs (J1, J3, J4, J6, H2): joining, deaths and respawns, level saves and config loading. */
class TeamLifecycleTest extends LoadedModTest {

    /** Steve dies as the game has it: PlayerRevive lets him bleed first, the second blow kills. */
    private ServerPlayer dieAndRespawn() {
        run("/kill @s");
        run("/kill @s");
        assertFalse(player.m_6084_());
        // respawn gives back a new ServerPlayer, which callers must use from then on, as the old
        // object is the dead one.
        return server.m_6846_().respawn(player);
    }

    @Test
    void anEdgeAndALeaderPlayerAreBackInTheirTeamAfterRespawning() {
        for (int i = 0; i < 3; i++) spawn(EntityType.ZOMBIE, 3 + i, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        run("/teams set @s 1");
        // The nearest zombie is made leader first, so the player's edge role sits under a mob
        // leader.
        run("/teams rolemob @e[type=zombie,limit=1,sort=nearest] 1 leader");
        run("/teams role @s 1 edge");
        assertEquals(TeamRole.EDGE, TeamManager.getRole(player.m_20148_()));
        // player is reassigned so that the following checks read the respawned player.
        player = dieAndRespawn();
        assertEquals(1, TeamManager.getTeamId(player.m_20148_()));

        run("/teams role @s 1 leader");
        player = dieAndRespawn();
        // The second round checks leadership rather than membership: the respawned player must
        // again lead team 1.
        assertEquals(player.m_20148_(), TeamManager.getLeaderUUID(1));
    }

    @Test
    void aNonOperatorLeaderLeadsAgainAfterRespawning() {
        for (int i = 0; i < 2; i++) spawn(EntityType.ZOMBIE, 3 + i, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        ServerPlayer alex = join("Alex", false, 0, 3);
        // realLeaderMode is off only around the setup and the deaths, and is restored in finally
        // even if a step throws. The leader check runs after it is back on.
        TeamConfig.COMMON.realLeaderMode.set(false);
        try {
            run("/teams set Alex 1");
            run("/teams role Alex 1 leader");
            run("/kill Alex");
            run("/kill Alex");
            assertFalse(alex.m_6084_());
            alex = server.m_6846_().respawn(alex);
        } finally {
            TeamConfig.COMMON.realLeaderMode.set(true);
        }
        assertEquals(alex.m_20148_(), TeamManager.getLeaderUUID(1));
    }

    @Test
    void withoutNbtPersistenceAnOfflineMemberStaysInHisTeam() {
        ServerPlayer alex = join("Alex", false, 0, 3);
        // With NBT persistence off, Alex leaves through the player list, and team 1 is then
        // changed by adding a zombie while he is offline.
        TeamConfig.COMMON.persistViaNbt.set(false);
        try {
            run("/teams set Alex 1");
            server.m_6846_().remove(alex);
            spawn(EntityType.ZOMBIE, 3, 0, 0);
            run("/teams setmob @e[type=zombie] 1");
        } finally {
            TeamConfig.COMMON.persistViaNbt.set(true);
        }
        // His id must still map to team 1, even though persistViaNbt was off the whole time he
        // belonged to it.
        assertEquals(1, TeamManager.getTeamId(alex.m_20148_()));
    }

    @Test
    void aGlowingMobThatDiesOrIsTakenOverLeavesTheGlowTeamCleanly() {
        Monster dying = spawn(EntityType.ZOMBIE, 5, 0, 0);
        Monster taken = spawn(EntityType.ZOMBIE, 6, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        run("/teamassign 1");
        tick(1);
        Scoreboard sb = level.m_6188_();
        // /teamassign 1 plus one tick put team 1's mobs on the scoreboard team tm_glow_1.
        assertEquals("tm_glow_1", sb.m_83500_(dying.m_20149_()).m_5758_());
        player.getInventory().set(0, ItemStack.f_41583_);
        // The zombie at x = 5 is the nearer one and is killed. The other is then moved by hand to
        // the scoreboard team "other".
        run("/kill @e[type=zombie,limit=1,sort=nearest]");
        sb.m_6546_(taken.m_20149_(), sb.m_83492_("other"));
        tick(40);
        // After 40 ticks the dead mob must hold no scoreboard team, and the moved one must still
        // be in "other".
        assertNull(sb.m_83500_(dying.m_20149_()));
        assertEquals("other", sb.m_83500_(taken.m_20149_()).m_5758_());
    }

    @Test
    void joiningWithTeamDataRestoresTheTeamAndAPlayerTakesTheLead() {
        Monster leader = EntityType.ZOMBIE.create(level);
        Monster edge = EntityType.ZOMBIE.create(level);
        // The tags are written before m_7967_ adds the zombies, so team 5 is rebuilt from them
        // when the entities join, without any command.
        leader.getPersistentData().m_128359_("tm_role", "leader");
        edge.getPersistentData().m_128359_("tm_role", "edge");
        for (Monster z : List.of(leader, edge)) {
            z.getPersistentData().m_128405_("tm_team_id", 5);
            z.getPersistentData().m_128359_("tm_team_name", "Blue");
            level.m_7967_(z);
        }
        assertEquals(5, TeamManager.getTeamId(edge.m_20148_()));
        assertEquals(TeamRole.EDGE, TeamManager.getRole(edge.m_20148_()));
        assertEquals(leader.m_20148_(), TeamManager.getLeaderUUID(5));

        // Alex is built by hand so that his persistent data can be filled in before placeNewPlayer
        // adds him.
        ServerPlayer alex = new ServerPlayer(server, level, profile("Alex"));
        CompoundTag data = alex.getPersistentData();
        data.m_128405_("tm_team_id", 5);
        data.m_128359_("tm_role", "leader");
        server.m_6846_().placeNewPlayer(alex);
        assertEquals(alex.m_20148_(), TeamManager.getLeaderUUID(5));
        // Taking the lead demotes the former mob leader to MEMBER rather than dropping it from the
        // team.
        assertEquals(TeamRole.MEMBER, TeamManager.getRole(leader.m_20148_()));
    }

    @Test
    void aDeadMobLeaderIsSucceededUnlessItsTeamIsDumb() {
        for (int i = 0; i < 3; i++) spawn(EntityType.ZOMBIE, 3 + i, 0, 0);
        run("/teams setmob @e[type=zombie] 2");
        // After m_6074_ on the leader, team 2 must have a new leader that passes m_6084_. The
        // three zombies leave two candidates.
        TeamManager.getLeaderEntity(2).m_6074_();
        LivingEntity successor = TeamManager.getLeaderEntity(2);
        assertTrue(successor != null && successor.m_6084_());

        // After dumbteam, the same call on the successor leaves team 2 with no leader at all.
        run("/teams dumbteam 2");
        successor.m_6074_();
        assertNull(TeamManager.getLeaderUUID(2));
    }

    @Test
    void aSaveDiscardsOrphanedStandsButKeepsAnOrdersOwn() {
        // The order's own 12 stands are spawned first. The orphan is a separate stand with the
        // same tm_suppression_dummy tag, placed at (-10, -10).
        TeamSuppressionGoal.spawnSuppressionTargets(1, new Vec3(10, 0, 10), level);
        ArmorStand orphan = spawn(EntityType.f_20529_, -10, 0, -10);
        orphan.m_20049_("tm_suppression_dummy");
        // Posting LevelEvent.Save straight onto the Forge bus runs the mod's save handling without
        // a real save.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
        assertTrue(orphan.m_213877_());
        // The 128-wide box covers both spots. Exactly 12 stands must remain, which is the order's
        // set with the orphan gone.
        assertEquals(12, level.m_6443_(ArmorStand.class, new AABB(-64, -8, -64, 64, 16, 64), s -> !s.m_213877_()).size());
    }

    @Test
    void loadingAnOlderConfigMigratesAndStampsIt() {
        TeamConfig.COMMON.configVersion.set("1.5.0");
        // Resetting the check lets the Loading events posted next run the migration again for the
        // older version set above.
        ConfigMigration.resetMigrationCheck();
        // A Loading event is posted for every registered config, after which the stored version
        // must read 1.6.2.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        assertEquals("1.6.2", TeamConfig.COMMON.configVersion.get());
    }
}
