// Stand-in for Minecraft's SoundSource (the game cannot be had here).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), HOSTILE("hostile"), PLAYERS("player");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    /** The name /playsound takes. */
    public String m_12676_() {
        return name;
    }
}
