/*
 * Keeps, for each level's dimension key, a short-lived set of weighted spheres keyed by entity
 * UUID, and reports how strongly a position falls inside them. markEnemy refreshes the entry for
 * an enemy with the configured weight and radius and an expiry 40 ticks ahead, and add writes it
 * and then prunes. penaltyAt prunes and then sums a linear falloff from every sphere. Expired
 * entries are dropped only when add or penaltyAt runs for that level, and all state lives in one
 * static map shared by every caller.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MaliceHeatmap {
    private MaliceHeatmap(){}

    /**
     * One sphere: its centre, weight, radius and the absolute game tick after which prune drops
     * it.
     */
    private static final class Entry {
        double x, y, z;
        double weight;
        double radius;
        long expiresAt;
    }

    private static final Map<ResourceKey<Level>, Map<UUID, Entry>> DATA = new HashMap<>();

    public static void markEnemy(Level level, LivingEntity enemy){
        if (level==null || enemy==null) return;
        if (!TeamConfig.COMMON.enableMalice.get()) return;
        // When m_6084_ is false the entry is removed at once, so the penalty stops without waiting
        // for expiry.
        if (!enemy.m_6084_()) { remove(level, enemy.m_20148_()); return; }
        double w = TeamConfig.COMMON.maliceEnemyWeight.get();
        double r = TeamConfig.COMMON.maliceEnemyRadius.get();
        // Fixed TTL of 2 seconds, refreshed on each mark
        long ttl = 40L; // ticks
        add(level, enemy.m_20148_(), enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), w, r, level.m_46467_() + ttl);
    }

    public static void add(Level level, UUID id, double x, double y, double z, double weight, double radius, long expiresAt){
        if (level==null || id==null) return;
        Map<UUID, Entry> map = DATA.computeIfAbsent(level.m_46472_(), k->new HashMap<>());
        Entry e = map.get(id);
        // Reusing the existing entry means re-marking the same UUID moves it rather than adding a
        // duplicate.
        if (e == null) { e = new Entry(); map.put(id, e); }
        e.x = x; e.y = y; e.z = z; e.weight = weight; e.radius = radius; e.expiresAt = expiresAt;
        prune(level);
    }

    public static void remove(Level level, UUID id){
        if (level==null || id==null) return;
        Map<UUID, Entry> map = DATA.get(level.m_46472_());
        if (map != null) map.remove(id);
    }

    public static double penaltyAt(Level level, Vec3 pos){
        if (level==null || pos==null) return 0.0;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        Map<UUID, Entry> map = DATA.get(level.m_46472_());
        if (map == null || map.isEmpty()) return 0.0;
        prune(level);
        double sum = 0.0;
        // Overlapping spheres add together, so the sum can exceed any single weight.
        for (Entry e : map.values()){
            double dx = pos.f_82479_ - e.x;
            double dy = pos.f_82480_ - e.y;
            double dz = pos.f_82481_ - e.z;
            double d = Math.sqrt(dx*dx + dy*dy + dz*dz);
            // Points at or beyond the radius add nothing, and a near-zero radius is skipped.
            if (d >= e.radius || e.radius <= 0.0001) continue;
            // Example: radius 8 and distance 2 give t = 0.75, so weight 3 adds 2.25.
            double t = 1.0 - (d / e.radius); // 0..1 線形
            sum += e.weight * t;
        }
        return sum;
    }

    private static void prune(Level level){
        Map<UUID, Entry> map = DATA.get(level.m_46472_());
        if (map == null || map.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Entry>> it = map.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<UUID, Entry> me = it.next();
            // The strict comparison keeps an entry through its own expiry tick: marked at tick
            // 100, it survives a prune at 140 and goes at 141.
            if (me.getValue().expiresAt < now) it.remove();
        }
    }
}
