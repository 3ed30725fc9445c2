// Stand-in for Minecraft's SoundInstance (the game cannot be had here): a sound to be played, and where.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    /** Plumbing: what, how loud and where, as the game's getters tell the sound engine. */
    ResourceLocation getLocation();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();
}
