// Stand-in for Minecraft's SimpleSoundInstance (the game cannot be had here): a sound played once, in the GUI or at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final double x, y, z;

    /** Plumbing: the sound at a place, as ClientLevel.playLocalSound makes it. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this.location = sound.getLocation();
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A GUI sound (no place), as forUI(sound, pitch, volume) makes it. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, 0.0, 0.0, 0.0);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return location + " (" + source + ")";
    }
}
