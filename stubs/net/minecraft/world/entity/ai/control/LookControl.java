// Stand-in for Minecraft's LookControl (the game cannot be had here): turns the mob's head toward a point, applied each tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24946_(double x, double y, double z) {
        wanted = new Vec3(x, y, z);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        m_24946_(x, y, z);
    }

    public void m_24964_(Vec3 v) {
        m_24946_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public void m_148051_(Entity e) {
        m_24946_(e.m_20185_(), e.m_20188_(), e.m_20189_());
    }

    public void m_24960_(Entity e, float yMax, float xMax) {
        m_148051_(e);
    }

    /** Faces the wanted point, then forgets it, as the game's look control does each tick. */
    public void tick() {
        if (wanted == null) return;
        double dx = wanted.f_82479_ - mob.m_20185_(), dy = wanted.f_82480_ - mob.m_20188_(), dz = wanted.f_82481_ - mob.m_20189_();
        mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        wanted = null;
    }
}
