package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cleans up suppression armor stands when server levels load, unload or save.
 * 
 * LEVEL.LOAD EVENT:
 * - Scans newly loaded levels (dimensions) for orphaned armor stands
 * 
 * LEVEL.UNLOAD EVENT:
 * - Removes all suppression targets and scans the unloading level for orphaned armor stands
 * 
 * LEVEL.SAVE EVENT:
 * - Scans the saving level for orphaned armor stands
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public class WorldCleanupEvents {

    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        // Levels for which this returns true are skipped before any scan.
        if (event.getLevel().m_5776_()) return;
        // The scan takes a ServerLevel, so any other level type is ignored.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[WorldCleanup] World {} loading - scanning for orphaned suppression armor stands",
                    serverLevel.m_46472_().m_135782_());
        }
        
        // Load fires for each dimension, so every level gets its own scan.
        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("[WorldCleanup] World load scan complete");
        }
    }

    /**
     * removeAllSuppressionTargets takes no level, so targets are cleared for all levels, not just
     * the unloading one, and this happens before the scan.
     */
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        
        // Messages appear only with debug enabled; the cleanup runs either way.
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.warn("[WorldCleanup] World {} unloading - cleaning up ALL suppression targets",
                    serverLevel.m_46472_().m_135782_());
        }
        
        // Remove ALL suppression targets
        TeamSuppressionGoal.removeAllSuppressionTargets();
        
        // Scan the unloading world for orphaned armor stands
        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("[WorldCleanup] World unload cleanup complete");
        }
    }

    /**
     * The scan repeats on every save of each server level.
     */
    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("[WorldCleanup] World {} saving - scanning for orphaned armor stands",
                    serverLevel.m_46472_().m_135782_());
        }
        
        // Scan the saving world for orphaned armor stands
        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);
    }
}
