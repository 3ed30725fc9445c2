// Stand-in for Minecraft's SoundManager (the game cannot be had here): plays no audio, but records the sounds played and stopped, in order, for a test to read.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    public final List<SoundInstance> stopped = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        stopped.add(sound);
    }
}
