// Stand-in for Minecraft's ArmorStand (the game cannot be had here): a living entity with no AI; a marker has no hitbox.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing in this stub calls this, so marker stays false and the box is always full size; the
     * game sets it from saved data.
     */
    private void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public AABB m_20191_() {
        return marker ? new AABB(m_20185_(), m_20186_(), m_20189_(), m_20185_(), m_20186_(), m_20189_()) : super.m_20191_();
    }
}
