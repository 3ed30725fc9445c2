// Stand-in for Simple Voice Chat's MicrophonePacketEvent (the mod cannot be had here): a player's voice packet, with the connection it came from.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface MicrophonePacketEvent extends Event {
    VoicechatConnection getSenderConnection();
}
