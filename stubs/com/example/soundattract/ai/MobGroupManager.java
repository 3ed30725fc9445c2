// Stand-in for Sound Attract's MobGroupManager (the mod cannot be had here): its per-world group data, which this mod fills.
package com.example.soundattract.ai;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public class MobGroupManager {
    private static final Map<ResourceLocation, PerWorldData> DATA = new HashMap<>();

    public static PerWorldData getData(ResourceLocation dimension) {
        return DATA.computeIfAbsent(dimension, d -> new PerWorldData());
    }

    public static void promoteToDeserter(Mob mob) {
        getData(mob.m_9236_().m_46472_().m_135782_()).deserterUuids.add(mob.m_20148_());
    }

    public static class PerWorldData {
        public final Map<UUID, Mob> uuidToLeader = new HashMap<>();
        public final List<WeakReference<Mob>> leaders = new ArrayList<>();
        public final Map<Mob, Set<Mob>> lastEdgeMobMap = new HashMap<>();
        public final Set<UUID> deserterUuids = new HashSet<>();
    }
}
