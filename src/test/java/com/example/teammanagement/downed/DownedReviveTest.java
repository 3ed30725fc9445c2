/*
 * Covers the downed state of team gunners and bleeding team players. A team pillager taking lethal
 * damage goes down instead of dying, keeps a small HP pool and a bleed timer, crawls behind cover,
 * and can be revived by a player holding use (or the TaCZ interact key with a gun in hand) or by a
 * nearby teammate. The player side goes through PlayerReviveCompat's bleeding state. Revive
 * progress, cover positions and action-bar text are read back from ClientState for the current
 * game time.
 */
package com.example.teammanagement.downed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.input.InteractKey;

import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;

class DownedReviveTest extends LoadedModTest {
    /**
     * 50 damage to the nearest pillager, which downs a team gunner in these tests.
     */
    private static final String DOWN = "/damage @e[type=pillager,limit=1,sort=nearest] 50";

    private int[] progress(LivingEntity e) {
        // null while no revive is in progress; element 0 is the progress value the tests compare.
        return ClientState.getReviveProgressFor(e.m_19879_(), level.m_46467_());
    }

    private double speed(Pillager p) {
        return p.m_21051_(Attributes.f_22279_).m_22135_();
    }

    /** A stone wall along z at x, two blocks high. */
    private void wall(int x) {
        // Covers z from -3 to 3 at heights 0 and 1.
        for (int z = -3; z <= 3; z++) for (int y = 0; y < 2; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    @Test
    void teamGunnerGoesDownAndDiesPastItsDownedHpOrItsBleedTime() {
        Monster zombie = spawn(EntityType.ZOMBIE, -3, 0, 0);
        run("/teams setmob @e[type=zombie] 1");
        run("/damage @e[type=zombie,limit=1] 50");
        // Team membership alone does not down a mob: the zombie dies from the same damage.
        assertFalse(zombie.m_6084_());

        Pillager a = spawn(EntityType.PILLAGER, 3, 0, 0);
        Pillager b = spawn(EntityType.PILLAGER, 40, 0, 0);
        run("/teams setmob @e[type=pillager] 1");
        run(DOWN);
        assertTrue(a.m_6084_());
        assertTrue(a.m_19880_().contains("tm_downed"));
        // The downed pillager is left at 10 health and tagged tm_downed.
        assertEquals(10f, a.m_21223_());
        tick(1);
        assertEquals(Pose.SWIMMING, a.m_20089_());
        run("/damage @e[type=pillager,limit=1,sort=nearest] 5");
        // The downed HP pool starts at 10: one 5-point hit leaves 5, and the next takes it to 0
        // and kills a.
        assertEquals(5, DownedManager.getDownedHp(a));
        run("/damage @e[type=pillager,limit=1,sort=nearest] 5");
        assertFalse(a.m_6084_());

        run(DOWN);
        // With a dead, DOWN now hits b, which is still downed after 1199 ticks and dead 2 ticks
        // later, so its bleed-out falls in that window.
        tick(1199);
        assertTrue(DownedManager.isDowned(b));
        tick(2);
        assertFalse(b.m_6084_());
    }

    @Test
    void removedDownedFlagIsAnIllegalRecoveryAndDumbTeamsDieOutright() {
        Pillager a = spawn(EntityType.PILLAGER, 3, 0, 0);
        run("/teams setmob @e[type=pillager] 1");
        run(DOWN);
        // Removing tm_downed while the mob is still downed counts as an illegal recovery: one tick
        // later it carries tm_downed_illegal_recovery, and the next 50 damage kills it.
        a.m_20137_("tm_downed");
        tick(1);
        assertTrue(a.m_19880_().contains("tm_downed_illegal_recovery"));
        run(DOWN);
        assertFalse(a.m_6084_());

        Pillager c = spawn(EntityType.PILLAGER, 3, 0, 0);
        run("/teams setmob @e[type=pillager] 2");
        run("/teams dumbteam 2");
        run(DOWN);
        // c is the only living pillager, so it alone joins team 2, and as a dumb team member it
        // dies outright.
        assertFalse(c.m_6084_());
    }

    @Test
    void holdingUseOrTaczInteractOnADownedTeammateRevivesIt() {
        run("/teams set @s 1");
        Pillager enemy = spawn(EntityType.PILLAGER, 2, 0, 0);
        run("/teams setmob @e[type=pillager] 2");
        run(DOWN);
        KeyMapping use = mc.f_91066_.f_92095_;
        mc.f_91077_ = new EntityHitResult(enemy);
        use.setDown(true);
        tick(6);
        // The hit result points at a downed pillager of the other team, so holding use starts no
        // revive.
        assertNull(progress(enemy));

        Pillager mate = spawn(EntityType.PILLAGER, 0, 0, 1.5);
        // mate at z=1.5 is the nearest pillager, so only it moves to team 1.
        run("/teams setmob @e[type=pillager,limit=1,sort=nearest] 1");
        run(DOWN);
        mc.f_91077_ = new EntityHitResult(mate);
        tick(20);
        // Progress grows by one step every two ticks held: 20 ticks give 10 here, and 4 ticks with
        // the interact key give 2 below.
        assertEquals(10, progress(mate)[0]);
        assertTrue(actionBar().startsWith("Reviving Pillager [|||"), actionBar());
        // speed reads the mob's attribute value, which must be 0 during the revive and positive
        // after it.
        assertEquals(0.0, speed(mate));
        assertTrue(mc.m_91106_().played.stream().anyMatch(s -> s.getLocation().toString().equals("teammanagement:player_recovery")));
        tick(60);
        use.setDown(false);
        assertFalse(DownedManager.isDowned(mate));
        // The revived mob comes back at 12 health.
        assertEquals(12f, mate.m_21223_());
        assertTrue(speed(mate) > 0);

        // With a gun in hand the revive is driven by the TaCZ interact key instead of use.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new Gun()));
        tick(1);
        run(DOWN);
        InteractKey.INTERACT_KEY.setDown(true);
        tick(4);
        InteractKey.INTERACT_KEY.setDown(false);
        assertEquals(2, progress(mate)[0]);
    }

    /**
     * A minimal item whose only purpose is the IGun interface, so the held stack counts as a gun.
     */
    private static class Gun extends Item implements IGun {
        Gun() {
            super(new Item.Properties());
        }
    }

    @Test
    void downedGunnerCrawlsBehindBlocksAndTeamPlayersGetItsCover() {
        run("/teams set @s 1");
        wall(6);
        Monster zombie = spawn(EntityType.ZOMBIE, -4, 0, 0);
        zombie.setNoAi(true);
        Pillager a = spawn(EntityType.PILLAGER, 2, 0, 0);
        run("/teams setmob @e[type=pillager] 1");
        run("/damage @e[type=pillager,limit=1] 50 minecraft:generic by @e[type=zombie,limit=1]");
        tick(200);
        // The downed pillager must crawl past the wall at x=6, and the zombie's check against it
        // must then return false.
        assertTrue(a.m_20185_() > 6, a.toString());
        assertFalse(zombie.m_142582_(a));
        double[] cover = ClientState.getDownedCoverPosSnapshot(level.m_46467_()).get(a.m_19879_());
        assertNotNull(cover);
        assertTrue(cover[0] > 6);
        run("/damage @e[type=pillager,limit=1] 50");
        assertFalse(a.m_6084_());
        // Once the downed mob dies, its entry leaves the cover snapshot.
        assertFalse(ClientState.getDownedCoverPosSnapshot(level.m_46467_()).containsKey(a.m_19879_()));
    }

    @Test
    void nearbyTeammateWalksOverAndRevivesTheDownedOne() {
        Pillager a = spawn(EntityType.PILLAGER, 0, 0, 5);
        Pillager b = spawn(EntityType.PILLAGER, 9, 0, 5);
        run("/teams setmob @e[type=pillager] 1");
        tick(41);
        // a at x=0 is nearer than b at x=9, so a goes down.
        run("/damage @e[type=pillager,limit=1,sort=nearest] 50");
        tick(30);
        // Within 30 ticks b must be under 3.5 blocks away and tagged tm_reviving, and a must show
        // revive progress at zero speed; 40 more ticks finish the revive at 12 health.
        assertTrue(b.m_20270_(a) < 3.5, b.toString());
        assertTrue(b.m_19880_().contains("tm_reviving"));
        assertEquals(0.0, speed(a));
        assertNotNull(progress(a));
        tick(40);
        assertFalse(DownedManager.isDowned(a));
        assertEquals(12f, a.m_21223_());
    }

    @Test
    void bleedingTeamPlayerGetsCoverIsNotTargetedAndATeamMobRevivesIt() {
        run("/teams set @s 1");
        wall(3);
        Monster zombie = spawn(EntityType.ZOMBIE, -3, 0, 0);
        run("/damage @s 50 minecraft:generic by @e[type=zombie,limit=1]");
        assertTrue(PlayerReviveCompat.isPlayerBleeding(player));
        // The player is left bleeding at 10 health, as a downed mob is.
        assertEquals(10f, player.m_21223_());
        tick(10);
        double[] cover = ClientState.getDownedCoverPosSnapshot(level.m_46467_()).get(player.m_19879_());
        assertNotNull(cover);
        // The cover spot must lie beyond the wall at x=3, away from the zombie at x=-3.
        assertTrue(cover[0] > 3);
        zombie.m_6710_(player);
        // The bleeding player must not stay the zombie's target.
        assertNull(zombie.m_5448_());

        spawn(EntityType.PILLAGER, 1, 0, 4);
        run("/teams setmob @e[type=pillager] 1");
        // The pillager added to team 1 is expected to come over and revive the player: by 80 ticks
        // the effect and "Being revived" show, and 40 ticks later the player is up with no cover
        // entry.
        tick(80);
        assertTrue(player.hasEffect(MobEffects.f_19597_));
        assertTrue(actionBar().startsWith("Being revived"), actionBar());
        tick(40);
        assertFalse(PlayerReviveCompat.isPlayerBleeding(player));
        assertTrue(player.m_6084_());
        assertFalse(ClientState.getDownedCoverPosSnapshot(level.m_46467_()).containsKey(player.m_19879_()));
    }
}
