/*
 * Checks that team state reaches the optional mods it links with: SoundAttract group data, voice
 * detection for triangulation, PingWheel pings, Quantified caching and statistics, Curtain fake
 * players in the offscreen check, fear suppression while marching, and cover for a bleeding
 * player. Each test sets up teams with commands, drives key presses and game ticks, then reads the
 * other mods' recorded state, such as the delivered packets or the per-world group data.
 */
package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.TeamFearSuppressionGoal;
import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.client.Keybinds;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.Perf;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.soundattract.ai.MobGroupManager;

import org.junit.jupiter.api.Test;
import org.admany.quantified.api.QuantifiedAPI;

import de.maxhenkel.voicechat.plugins.PluginManager;
import dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.block.Blocks;
import nx.pingwheel.common.network.IPacket;
import nx.pingwheel.common.network.PingLocationS2CPacket;
import nx.pingwheel.common.platform.IPlatformNetworkService;

class IntegrationsTest extends LoadedModTest {

    /**
     * Holds the key down for exactly one tick so the client sees a single press, then releases it.
     */
    private void press(net.minecraft.client.KeyMapping key) {
        key.setDown(true);
        tick(1);
        key.setDown(false);
    }

    @Test
    void teamMembershipAndDesertersReachSoundAttractsGroupData() {
        List<Pillager> squad = List.of(spawn(EntityType.PILLAGER, 10, 0, 0), spawn(EntityType.PILLAGER, 12, 0, 0), spawn(EntityType.PILLAGER, 14, 0, 0));
        // Three pillagers on team 3 are expected to take leader, edge and member one each; the
        // stream lookups below rely on that, because get() throws when no pillager has the role.
        run("/teams setmob @e[type=pillager] 3");
        Pillager leader = (Pillager) TeamManager.getLeaderEntity(3);
        Pillager edge = squad.stream().filter(p -> TeamManager.getRole(p.m_20148_()) == TeamRole.EDGE).findFirst().get();
        Pillager member = squad.stream().filter(p -> TeamManager.getRole(p.m_20148_()) == TeamRole.MEMBER).findFirst().get();
        MobGroupManager.PerWorldData data = MobGroupManager.getData(level.m_46472_().m_135782_());
        // The leader must be listed among SoundAttract's leaders, the member must map to it, and
        // the leader's edge set must hold only the edge pillager.
        assertTrue(data.leaders.stream().anyMatch(r -> r.get() == leader));
        assertEquals(leader, data.uuidToLeader.get(member.m_20148_()));
        assertEquals(Set.of(edge), data.lastEdgeMobMap.get(leader));

        member.m_6034_(1, 0, 0);
        // SoundAttract's deserterUuids follows both this conversion and the smartmember revert
        // below.
        run("/teams dumbmember @e[type=pillager,limit=1,sort=nearest]");
        assertTrue(data.deserterUuids.contains(member.m_20148_()));
        run("/teams smartmember @e[type=pillager,limit=1,sort=nearest]");
        assertFalse(data.deserterUuids.contains(member.m_20148_()));
    }

    @Test
    void aTalkingTeamPlayerIsTriangulatedOnlyWhenVoiceDetectionIsOn() {
        Pillager leader = enemySquadWithTaggedEdge();
        PluginManager.talk(player);
        // Voice detection is off here, so talking alone must not bring the leader within 80.
        assertTrue(closestApproach(leader, player, 60) > 80);

        // Enabled only inside try and reset in finally, so a failed assertion cannot carry the
        // setting into other tests.
        TeamConfig.COMMON.triangulationDetectVoiceChat.set(true);
        try {
            PluginManager.talk(player);
            assertTrue(closestApproach(leader, player, 200) < 60);
        } finally {
            TeamConfig.COMMON.triangulationDetectVoiceChat.set(false);
        }
    }

    @Test
    void aTeamMobsPingOfAnEnemyReachesItsTeamPlayersAsPingWheelPings() {
        run("/teams set @s 1");
        ServerPlayer outsider = join("Alex", false, -5, 0);
        Pillager edge = spawn(EntityType.PILLAGER, 20, 0, 0);
        run("/teams setmob @e[type=pillager] 1");
        edge.m_146922_(-90f);
        Monster enemy = spawn(EntityType.ZOMBIE, 32, 0, 0);
        enemy.setNoAi(true);
        // The still zombie goes on team 2, which makes it an enemy of team 1 for the edge pillager
        // to ping.
        TeamManager.assignToTeam(player, enemy, 2, null);
        tick(10);
        var delivery = (IPlatformNetworkService.Delivery) IPlatformNetworkService.INSTANCE;
        List<IPacket> pings = delivery.received.get(player.m_20148_());
        // The last packet delivered to the player must be a location ping with the enemy as target
        // and the edge mob as author; Alex, on no team, receives nothing.
        PingLocationS2CPacket ping = (PingLocationS2CPacket) pings.get(pings.size() - 1);
        assertEquals(enemy.m_20148_(), ping.entity);
        assertEquals(edge.m_20148_(), ping.author);
        assertFalse(delivery.received.containsKey(outsider.m_20148_()));
    }

    @Test
    void perfCachesGoThroughQuantifiedAndPerfstatsPrintsItsStatistics() {
        // The first call computes the value, which submits a task; the second call with the same
        // cache name and key returns the stored value, so the task count must stay the same.
        Perf.cacheGet("uuid_dimension_hint", "probe", 40, 16, () -> "minecraft:overworld");
        QuantifiedAPI.ModStatistics stats = QuantifiedAPI.getModStatistics("teammanagement");
        long loads = stats.getTotalTasksSubmitted();
        assertEquals("minecraft:overworld", Perf.cacheGet("uuid_dimension_hint", "probe", 40, 16, () -> "other"));
        assertEquals(loads, stats.getTotalTasksSubmitted());
        String[] lines = run("/teammanagement perfstats").split("\n");
        // The Quantified line comes first: each submitted task counted so far has completed, none
        // failed and the queue is empty.
        assertTrue(lines[0].startsWith("Quantified: queue=0 tasks=" + loads + "/" + loads + " failed=0 cacheHitRate="), lines[0]);
        assertTrue(lines[1].startsWith("PFStats: moveTo issued="));
    }

    @Test
    void aFrightenedTeamMobHoldsStillWhileItsTeamMarches() {
        run("/teams set @s 1");
        Monster zombie = spawn(EntityType.ZOMBIE, 10, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        // MARCH is pressed before the blast, so the team is already marching when the sound plays.
        press(Keybinds.MARCH);
        level.playSound(null, 12, 0, 0, SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.generic.explode")), SoundSource.MASTER, 1f, 1f);
        tick(2);
        // Two ticks after the blast the zombie must carry a TeamFearSuppressionGoal for which the
        // check returns true.
        assertTrue(zombie.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof TeamFearSuppressionGoal && w.m_7620_()));
        double x = zombie.m_20185_();
        tick(40);
        // The zombie's x must not move by more than 1e-6 over 40 ticks while it is frightened.
        assertEquals(x, zombie.m_20185_(), 1e-6);
        assertTrue(closestApproach(zombie, player, 120) < x - 2);
    }

    @Test
    void aCurtainBotDoesNotKeepASquadOnScreenButARealPlayerDoes() {
        // The zombie starts far out at x=500, so only players placed near it matter for the
        // offscreen check.
        Monster zombie = spawn(EntityType.ZOMBIE, 500, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        // A Curtain fake player 5 blocks away must leave the zombie offscreen; the real player
        // Alex joining nearby changes that.
        EntityPlayerMPFake bot = new EntityPlayerMPFake(server, level, profile("Bot"));
        bot.m_6034_(505, 0, 0);
        server.m_6846_().placeNewPlayer(bot);
        tick(1);
        assertTrue(OffscreenAiUtil.isOffscreen(zombie));
        join("Alex", false, 505, 5);
        tick(1);
        assertFalse(OffscreenAiUtil.isOffscreen(zombie));
    }

    @Test
    void aBleedingPlayersCoverLiesAwayFromItsAttacker() {
        run("/teams set @s 1");
        // A stone wall two blocks high runs along x=-7 from z=-10 to 10, between the player and
        // the zombie at x=-12.
        for (int z = -10; z <= 10; z++) for (int y = 0; y < 2; y++) level.setBlockAndUpdate(new BlockPos(-7, y, z), Blocks.STONE.defaultBlockState());
        spawn(EntityType.ZOMBIE, -12, 0, 0).setNoAi(true);
        // The damage is credited to the zombie, so the bleeding player has a known attacker.
        run("/damage @s 50 minecraft:generic by @e[type=zombie,limit=1]");
        tick(10);
        double[] cover = ClientState.getDownedCoverPosSnapshot(level.m_46467_()).get(player.m_19879_());
        // The cover spot must lie at positive x, on the far side from the attacker at x=-12.
        assertTrue(cover[0] > 0, java.util.Arrays.toString(cover));
    }
}
