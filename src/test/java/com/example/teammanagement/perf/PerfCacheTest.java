/*
 * Checks two caches in the perf package without loading the mod. Perf's local keyed cache has a
 * time-to-live and an entry cap. TickEntityQueryCache answers entity lookups once per server tick.
 * The first test counts loader calls through an AtomicInteger, and the second builds its own
 * server and level and moves between ticks with server.tick().
 */
package com.example.teammanagement.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

class PerfCacheTest {

    @Test
    void localTtlCacheServesWithinTtlReloadsAfterAndShrinksToMaxEntries() throws InterruptedException {
        AtomicInteger loads = new AtomicInteger();
        // Each loader call bumps the counter, so the value returned shows how many loads ran: v1
        // twice means the second call was served from the cache.
        assertEquals("v1", Perf.cacheGetLocal("ttl_test", "k", 2, 100, () -> "v" + loads.incrementAndGet()));
        assertEquals("v1", Perf.cacheGetLocal("ttl_test", "k", 2, 100, () -> "v" + loads.incrementAndGet()));
        Thread.sleep(150); // 2 ticks = 100 ms
        assertEquals("v2", Perf.cacheGetLocal("ttl_test", "k", 2, 100, () -> "v" + loads.incrementAndGet()));

        // Ten keys go into a cache capped at 4 entries, with a TTL of 200 ticks that does not run
        // out here.
        for (int i = 0; i < 10; i++) Perf.cachePutLocal("size_test", "k" + i, 200, 4, i);
        int present = 0;
        for (int i = 0; i < 10; i++) {
            // A missing key falls back to the loader, which gives null, so only entries still held
            // are counted.
            if (Perf.cacheGetLocal("size_test", "k" + i, 200, 4, () -> null) != null) present++;
        }
        assertEquals(4, present);
    }

    private static Monster zombieAt(ServerLevel level, double x, double z) {
        Monster m = EntityType.ZOMBIE.create(level);
        m.m_6034_(x, 0, z);
        level.m_7967_(m);
        return m;
    }

    @Test
    void tickQueryAnswersLivingWithinRadiusAndServesTheSameTickFromCache() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        server.tick();
        Monster near = zombieAt(level, 3, 3);
        Monster alsoNear = zombieAt(level, -4, 2);
        zombieAt(level, 60, 60);

        // The zombies at (3, 3) and (-4, 2) lie about 4.2 and 4.5 from the origin, inside 8. The
        // one at (60, 60) does not.
        List<LivingEntity> found = TickEntityQueryCache.getLiving(level, new Vec3(0, 0, 0), 8, 16, 64);
        assertEquals(2, found.size());
        assertTrue(found.contains(near) && found.contains(alsoNear));

        zombieAt(level, 1, 1);
        // Within the same tick the identical list object comes back without the zombie added at
        // (1, 1). After the next tick it is included, giving 3.
        assertSame(found, TickEntityQueryCache.getLiving(level, new Vec3(0, 0, 0), 8, 16, 64));

        server.tick();
        List<LivingEntity> next = TickEntityQueryCache.getLiving(level, new Vec3(0, 0, 0), 8, 16, 64);
        assertNotNull(next);
        assertEquals(3, next.size());
    }
}
