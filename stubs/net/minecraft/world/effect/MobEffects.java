// Stand-in for Minecraft's MobEffects (the game cannot be had here): the effects this mod applies.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19619_ = new MobEffect("glowing");
}
