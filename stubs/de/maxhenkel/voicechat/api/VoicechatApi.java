// Stand-in for Simple Voice Chat's VoicechatApi (the mod cannot be had here): the API handed to plugins.
package de.maxhenkel.voicechat.api;

/**
 * Unlike Simple Voice Chat's, this declares no methods.
 */
public interface VoicechatApi {
}
