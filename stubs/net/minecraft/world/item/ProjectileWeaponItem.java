// Stand-in for Minecraft's ProjectileWeaponItem (the game cannot be had here): bows and crossbows.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    private final UseAnim anim;

    public ProjectileWeaponItem(Properties properties, UseAnim anim) {
        super(properties);
        this.anim = anim;
    }

    @Override
    public UseAnim getUseAnimation() {
        return anim;
    }
}
