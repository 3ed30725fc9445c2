// Stand-in for Minecraft's MoveControl (the game cannot be had here): strafing, applied each tick relative to where the mob faces.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    private final Mob mob;
    private float forward, strafe;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24988_(float forward, float strafe) {
        this.forward = forward;
        this.strafe = strafe;
    }

    /** Moves the mob by its strafe input at its movement speed, then clears the input. */
    public void tick() {
        if (forward == 0 && strafe == 0) return;
        double speed = mob.m_21204_().getValue(Attributes.f_22279_) * mob.slownessFactor();
        double yaw = Math.toRadians(mob.m_146908_());
        double dx = (-Math.sin(yaw) * forward - Math.cos(yaw) * strafe) * speed;
        double dz = (Math.cos(yaw) * forward - Math.sin(yaw) * strafe) * speed;
        net.minecraft.core.BlockPos to = net.minecraft.core.BlockPos.m_274561_(mob.m_20185_() + dx, mob.m_20186_(), mob.m_20189_() + dz);
        if (mob.m_9236_().m_8055_(to).m_60812_(mob.m_9236_(), to).m_83281_()) mob.m_6034_(mob.m_20185_() + dx, mob.m_20186_(), mob.m_20189_() + dz);
        forward = strafe = 0;
    }
}
