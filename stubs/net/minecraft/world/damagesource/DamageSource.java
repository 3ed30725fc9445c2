// Stand-in for Minecraft's DamageSource (the game cannot be had here): the kind of damage and who dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final boolean bypassInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassInvulnerability = bypassInvulnerability;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public boolean isBypassInvulnerability() {
        return bypassInvulnerability;
    }

    public boolean isBypassArmor() {
        // Uses the same flag as the invulnerability bypass; Minecraft reads the two from separate
        // damage type tags.
        return bypassInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + (causingEntity != null ? " by " + causingEntity : "") + ")";
    }
}
