// Stand-in for Minecraft's Sensing (the game cannot be had here): the mob's line of sight to other entities, remembered for the tick.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob f_26784_;
    private final Map<Integer, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) {
        this.f_26784_ = mob;
    }

    public void tick() {
        seen.clear();
    }

    public boolean m_148306_(Entity e) {
        return seen.computeIfAbsent(e.m_19879_(), id -> f_26784_.m_142582_(e));
    }
}
