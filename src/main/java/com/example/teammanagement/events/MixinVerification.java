package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Logs a mixin verification banner on server start; the actual class checks are skipped.
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public class MixinVerification {

    /**
     * Only writes log lines and loads no mixin classes, so server start cannot be affected by
     * mixin class loading here.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Divider of 60 '=' characters marks the start and end of the banner.
        TeamManagementMod.LOGGER.info("=".repeat(60));
        TeamManagementMod.LOGGER.info("[MixinVerify] Checking if mixins are loaded...");

        // Mixin classes are not loaded manually here.
        TeamManagementMod.LOGGER.info("[MixinVerify] Skipping verification to avoid invalid mixin class loading.");

        TeamManagementMod.LOGGER.info("=".repeat(60));
    }
}
