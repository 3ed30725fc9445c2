/*
 * Registers a voice chat plugin under the id "teammanagement" that has no setup work in
 * initialize. It listens for microphone packet events and passes each one to
 * VoiceChatCompatPlugin.onMicrophonePacketEvent.
 */
package com.example.teammanagement.compat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

@ForgeVoicechatPlugin
public class TeamManagementVoicechatPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "teammanagement";
    }

    @SuppressWarnings("unused")
    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The event class is loaded by name and cast to Class<Event>; any failure, including a
        // missing class, is swallowed, so the plugin still loads, just without the listener.
        try {
            @SuppressWarnings("unchecked")
            Class<Event> eventClass = (Class<Event>) Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent");
            registration.registerEvent(eventClass, VoiceChatCompatPlugin::onMicrophonePacketEvent);
        } catch (Throwable ignored) {
        }
    }
}
