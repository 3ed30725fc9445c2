// Stand-in for Minecraft's MobEffectInstance (the game cannot be had here): an effect with its remaining duration and amplifier.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Counts one tick down; true when the effect has run out. */
    public boolean tickDown() {
        return --duration <= 0;
    }
}
