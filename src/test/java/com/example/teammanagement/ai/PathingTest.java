/*
 * Checks two pathing helpers. NodeRouter.getWaypoint returns a target unchanged when it lies
 * within the configured long-distance threshold t. Otherwise it returns an intermediate point
 * exactly t away on the line toward the target. PathTaskScheduler.tryConsumePathAttempt gives out
 * maxPathAttemptsPerTick attempts for a level, and the budget refills after a server tick.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.config.TeamConfig;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

class PathingTest {

    @Test
    void nodeRouterKeepsNearTargetsAndCutsFarOnesAtTheThreshold() {
        ServerLevel level = new MinecraftServer().m_129783_();
        Monster mob = EntityType.ZOMBIE.create(level);
        mob.m_6034_(0, 0, 0);
        double threshold = TeamConfig.COMMON.longDistanceThreshold.get();

        Vec3 near = new Vec3(threshold / 2, 0, 0);
        assertSame(near, NodeRouter.getWaypoint(mob, near));

        // The far target lies 5t from the origin (3t on x, 4t on z), so a hop of length t toward
        // it has x = 3t/5, which gives the 0.6 ratio; passing the hop back in must return an equal
        // point because it is already within t.
        Vec3 far = new Vec3(threshold * 3, 0, threshold * 4);
        Vec3 hop = NodeRouter.getWaypoint(mob, far);
        assertEquals(threshold, hop.m_82554_(mob.m_20182_()), 1e-9);
        assertEquals(0.6, hop.f_82479_ / threshold, 1e-9);
        assertEquals(hop, NodeRouter.getWaypoint(mob, hop));
    }

    @Test
    void pathAttemptBudgetIsSpentWithinATickAndRenewedOnTheNext() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        int max = TeamConfig.COMMON.maxPathAttemptsPerTick.get();
        // Each of the first max calls succeeds, and the one after fails in the same tick.
        for (int i = 0; i < max; i++) assertTrue(PathTaskScheduler.tryConsumePathAttempt(level));
        assertFalse(PathTaskScheduler.tryConsumePathAttempt(level));
        server.tick();
        assertTrue(PathTaskScheduler.tryConsumePathAttempt(level));
    }
}
