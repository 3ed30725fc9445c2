// Stand-in for Simple Voice Chat's VoicechatConnection (the mod cannot be had here): a connected voice chat player.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
