// Stand-in for Minecraft's DefaultRandomPos (the game cannot be had here): a random reachable spot away from a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** Up to ten tries at a spot within the horizontal and vertical ranges, on the side facing away from `away`, with a path to it. */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
        RandomSource r = mob.m_217043_();
        Vec3 dir = mob.m_20182_().m_82546_(away);
        for (int i = 0; i < 10; i++) {
            int dx = r.m_188503_(2 * horizontal + 1) - horizontal;
            int dy = r.m_188503_(2 * vertical + 1) - vertical;
            int dz = r.m_188503_(2 * horizontal + 1) - horizontal;
            if (dx * dir.f_82479_ + dz * dir.f_82481_ < 0) continue;
            BlockPos p = BlockPos.m_274561_(mob.m_20185_() + dx, mob.m_20186_() + dy, mob.m_20189_() + dz);
            if (p.m_123342_() < 0) continue;
            if (mob.m_21573_().m_7864_(p, 0) != null) return Vec3.m_82539_(p);
        }
        return null;
    }
}
