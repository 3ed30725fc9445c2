// Stand-in for Simple Voice Chat's ServerPlayer (the mod cannot be had here): its wrapper of the game's player.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {
    Object getPlayer();
}
