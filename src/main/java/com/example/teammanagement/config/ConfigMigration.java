package com.example.teammanagement.config;

import com.example.teammanagement.TeamManagementMod;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigMigration {

    private ConfigMigration() {}

    /** The version that this mod expects. */
    private static final String CURRENT_VERSION = "1.6.2";

    /**
     * Static and not volatile. It is set once per process by the first COMMON load or reload.
     */
    private static boolean migrationChecked = false;

    /**
     * Called when config is loaded/reloaded.
     * Performs migration and stamps the current version.
     */
    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // config_version lives in the COMMON spec, so load events for this mod's other config
        // types are ignored.
        if (event.getConfig().getType() != ModConfig.Type.COMMON) return;

        performMigration();
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getType() != ModConfig.Type.COMMON) return;

        performMigration();
    }

    /**
     * Check config_version and apply any needed migrations.
     * Runs only once until {@link #resetMigrationCheck()} is called.
     */
    private static void performMigration() {
        if (migrationChecked) return;
        // Set before any work, so a Reloading event that arrives during or after this run returns
        // early. Only resetMigrationCheck() re-arms it for this process.
        migrationChecked = true;

        String configVersion = TeamConfig.COMMON.configVersion.get();
        // This is an exact string match. Any other stored value, including a higher version, goes
        // through migrateFrom and is stamped back to CURRENT_VERSION.
        if (CURRENT_VERSION.equals(configVersion)) {
            TeamManagementMod.LOGGER.info("Config version {} is up to date", configVersion);
            return;
        }

        TeamManagementMod.LOGGER.info(
                "Migrating config from version {} to {}",
                configVersion, CURRENT_VERSION
        );

        // migrateFrom only logs. New keys take their defaults from the spec, so the stamp below is
        // the only value this run writes.
        migrateFrom(configVersion);

        // Stamp the new version
        TeamConfig.COMMON.configVersion.set(CURRENT_VERSION);
        // Persisting the stamp makes the next load take the up-to-date branch instead of logging
        // the migration again.
        TeamConfig.SPEC.save();

        TeamManagementMod.LOGGER.info("Config migration complete!");
    }

    /**
     * Apply migrations based on the previous version.
     * Each version bump adds a new block of migrations.
     */
    private static void migrateFrom(String oldVersion) {
        // Migration from 1.0.0 (or a missing version)
        if (oldVersion == null || oldVersion.isEmpty() || "1.0.0".equals(oldVersion)) {
            // A null or empty config_version is handled the same as 1.0.0.
            TeamManagementMod.LOGGER.info("Applying migration from 1.0.0...");
        }

        // The blocks are independent and each matches exact versions, so at most one fires. An
        // unlisted version such as 1.1.0 matches none, and only the closing line is logged.
        if ("1.0.1".equals(oldVersion) || "1.0.2".equals(oldVersion) || "1.0.3".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.4".equals(oldVersion) || "1.0.5".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.6".equals(oldVersion) || "1.0.7".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        // Migration from 1.0.8
        // Changes:
        // - Added: Guerrilla directive configuration options
        // - Added: prevent_passive_targeting (default: true)
        // - Changed: hud_overlay_anchor default HOTBAR -> CROSSHAIR
        if ("1.0.8".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from 1.0.8...");
            TeamManagementMod.LOGGER.info("Added Guerrilla directive configuration options");
            TeamManagementMod.LOGGER.info("Added prevent_passive_targeting option (default: true) - prevents targeting entities not in any team");
            TeamManagementMod.LOGGER.info("Changed hud_overlay_anchor default from HOTBAR to CROSSHAIR");
        }

        // Migration from 1.0.9 or 1.4.0 to 1.5.0
        // Changes:
        // - Added: deserter.* (distance_threshold + grace_ticks)
        // - Added: hud.options.show_self_info/show_team_info/show_health_percentage/show_task_display
        // - Changed: default overlay.hud_overlay_anchor -> AIR_LEVEL
        if ("1.0.9".equals(oldVersion) || "1.4.0".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration to 1.5.0 defaults (HUD toggles, deserter, overlay timing)");
            TeamManagementMod.LOGGER.info("Changed hud_overlay_anchor default to AIR_LEVEL for better compatibility with shader mods");
            TeamManagementMod.LOGGER.info("Added hud.options toggles: show_self_info, show_team_info, show_health_percentage, show_task_display");
            TeamManagementMod.LOGGER.info("Added deserter thresholds: deserter.distance_threshold, deserter.grace_ticks");
            TeamManagementMod.LOGGER.info("Bumped config_version to 1.5.0");
        }

        // Migration from 1.5.0 to 1.5.1
        // Changes:
        // - Added: ranged_ai.maintain_eye_contact + look_* speeds
        // - Added: ranged_ai.gun strafe/skirmish thresholds and speeds
        // - Added: look_at_sound settings
        // - Added: ally_marker.deserter_marker_color_argb and deserter_marker_range
        if ("1.5.0".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration to 1.5.1 defaults (ranged_ai and look_at_sound settings)");
            TeamManagementMod.LOGGER.info("Added ranged_ai.maintain_eye_contact and look_yaw/pitch_speed");
            TeamManagementMod.LOGGER.info("Added ranged_ai.gun strafe/skirmish thresholds and speeds");
            TeamManagementMod.LOGGER.info("Added look_at_sound enabled + scan/yaw/pitch speeds");
            TeamManagementMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_color_argb for Deserter marker color");
            TeamManagementMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_range for Deserter marker distance");
            TeamManagementMod.LOGGER.info("Bumped config_version to 1.5.1");
        }

        // Migration from 1.5.1 to 1.6.1
        // Changes:
        // - Added: overlay.ally_marker.deserter_marker_range (Deserter marker distance)
        if ("1.5.1".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration to 1.6.1 defaults (overlay + config version sync)");
            TeamManagementMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_range for Deserter marker distance");
            TeamManagementMod.LOGGER.info("Bumped config_version to 1.6.1");
        }

        // Migration from 1.6.1 to 1.6.2
        // Changes:
        // - Added: reaction_delay.enabled, reaction_delay.min_ticks, reaction_delay.max_ticks
        if ("1.6.1".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration to 1.6.2 defaults (reaction delay system)");
            TeamManagementMod.LOGGER.info("Added reaction_delay.enabled toggle");
            TeamManagementMod.LOGGER.info("Added reaction_delay.min_ticks and reaction_delay.max_ticks");
            TeamManagementMod.LOGGER.info("Bumped config_version to 1.6.2");
        }

        // Logged for every non-current version, whether or not a block above matched it.
        TeamManagementMod.LOGGER.info("New config keys have been added with default values");
    }

    /** Reset migration check flag. */
    public static void resetMigrationCheck() {
        // The next COMMON Loading or Reloading event will run the version check again.
        migrationChecked = false;
    }
}
