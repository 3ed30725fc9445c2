/*
 * Turns voice chat microphone events into TeamTriangulationManager signals using reflection, so no
 * voice chat event types are needed at compile time. The calls go from event to sender connection
 * to voice chat player to game player. isPresent reports whether both API classes can be loaded.
 */
package com.example.teammanagement.compat;

import com.example.teammanagement.orders.TeamTriangulationManager;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceChatCompatPlugin {
    private VoiceChatCompatPlugin() {}

    public static boolean isPresent() {
        try {
            Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin");
            Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void onMicrophonePacketEvent(Object event) {
        if (event == null) return;

        // A null at any step, or any reflection failure, drops the event without recording
        // anything.
        try {
            Method mGetSender = event.getClass().getMethod("getSenderConnection");
            Object conn = mGetSender.invoke(event);
            if (conn == null) return;

            Method mGetPlayer = conn.getClass().getMethod("getPlayer");
            Object vcPlayer = mGetPlayer.invoke(conn);
            if (vcPlayer == null) return;

            // If the voice chat player has no getPlayer method or the call fails, mcPlayer stays
            // null and the instanceof check below skips recording.
            Object mcPlayer = null;
            try {
                Method mGetActual = vcPlayer.getClass().getMethod("getPlayer");
                mcPlayer = mGetActual.invoke(vcPlayer);
            } catch (Throwable ignored) {
                mcPlayer = null;
            }

            if (mcPlayer instanceof ServerPlayer sp) {
                TeamTriangulationManager.recordVoiceChatSignal(sp);
            }
        } catch (Throwable ignored) {
        }
    }
}
