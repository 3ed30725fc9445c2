/*
 * Hooks the client-side mod event bus so that, when Forge collects GUI overlays, the team HUD is
 * registered above the others, and then notifies TeamManagementHUD that registration happened.
 */
package com.example.teammanagement.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the team HUD as a GUI overlay drawn above all other overlays.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HUDOverlayRegistration {

    private HUDOverlayRegistration() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The overlay lambda ignores the gui, partial tick and screen size, and passes only the
        // graphics context on each frame.
        event.registerAboveAll("teammanagement_hud", (gui, guiGraphics, partialTick, width, height) -> {
            TeamManagementHUD.renderHUDDirect(guiGraphics);
        });
        TeamManagementHUD.markOverlayRegistered();
    }
}
