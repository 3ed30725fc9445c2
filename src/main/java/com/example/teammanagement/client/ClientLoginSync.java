/*
 * Forge client-side event handlers that empty cached team data when the player connects to or
 * leaves a server. On connect they also ask the server for the current team state, so the caches
 * are refilled with fresh data.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SRequestTeamState;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ensures client state is cleared and re-synced on login. */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientLoginSync {
    private ClientLoginSync() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing runs before the request is sent, so the server's reply fills empty state rather
        // than leftovers from an earlier session.
        ClientState.clear();
        TeamSelector.reset();
        // Clear cached overlay state.
        TeamInfoOverlay.resetCache();
        TeamManagementHUD.clearCaches();
        // Request the current team state from the server.
        NetworkHandler.sendToServer(new C2SRequestTeamState());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout resets the same caches as login except the HUD caches, which are cleared only at
        // the next login.
        ClientState.clear();
        TeamSelector.reset();
        TeamInfoOverlay.resetCache();
    }
}
