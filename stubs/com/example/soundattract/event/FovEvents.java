// Stand-in for Sound Attract's FovEvents (the mod cannot be had here): a mob's field of view, 120 degrees around where it looks.
package com.example.soundattract.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class FovEvents {
    /** The target lies within 60 degrees of the mob's view direction and, when asked, in its line of sight. */
    public static boolean isTargetInFov(Mob mob, Entity target, boolean checkObstructions) {
        Vec3 to = target.m_146892_().m_82546_(mob.m_146892_());
        if (to.m_82556_() > 1.0E-6 && mob.m_20252_(1F).m_82541_().m_82526_(to.m_82541_()) < 0.5) return false;
        return !checkObstructions || mob.m_142582_(target);
    }
}
