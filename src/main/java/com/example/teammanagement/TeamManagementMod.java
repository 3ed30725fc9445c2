/*
 * Sets up the mod. The constructor adds the item and sound registers and a common config file to
 * the mod event bus, then registers this instance and the team, combat, targeting, glow and sound
 * integration handler classes on the Forge event bus. Common setup queues networking and
 * reflection initialisation, then raises the stored config version if it is older.
 */
package com.example.teammanagement;

import com.example.teammanagement.command.TeamCommands;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.registry.ModItems;
import com.example.teammanagement.registry.ModSounds;
import com.example.teammanagement.team.TeamCombatEvents;
import com.example.teammanagement.team.TeamGlowHighlighter;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamTargetingEvents;
import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TeamManagementMod.MOD_ID)
public class TeamManagementMod {

    public static final String MOD_ID = "teammanagement";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TeamManagementMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.addListener(this::commonSetup);

        // Register items and sounds
        ModItems.REGISTER.register(bus);
        ModSounds.REGISTER.register(bus);

        // Register default config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC, "sat-team-common.toml");

        // Registering the instance enables its own @SubscribeEvent methods; the classes below are
        // passed as Class objects, so only their static handlers subscribe.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(TeamManager.class);
        MinecraftForge.EVENT_BUS.register(TeamCombatEvents.class);
        MinecraftForge.EVENT_BUS.register(SoundAttractIntegrator.class);
        MinecraftForge.EVENT_BUS.register(TeamTargetingEvents.class);
        MinecraftForge.EVENT_BUS.register(TeamGlowHighlighter.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Queued work runs these steps in order, so networking is ready before the reflection hook
        // and the config migration.
        event.enqueueWork(() -> {
            NetworkHandler.init();
            SoundAttractIntegrator.initReflection();

            // Config migration: bump the stored version if it is older than the current one.
            migrateConfig();
        });
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        TeamCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Only LivingEntity instances for which m_5776_() is false reach TeamManager; all other
        // joins are ignored.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity le) {
            TeamManager.onEntityJoin(le);
        }
    }

    // ── Config migration ─────────────────────────────────────────────────────
    // Simple versioned migration: if config_version < current, log it and
    // store the current version number.

    private static int[] parseVer(String v) {
        // Missing parts default to 0, so "1.6" parses as {1, 6, 0}. Parts after the third are
        // ignored, and any failure, such as "1.x" or null, gives {0, 0, 0}.
        try {
            String[] p = v.split("\\.");
            int major = p.length > 0 ? Integer.parseInt(p[0]) : 0;
            int minor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            int patch = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            return new int[]{major, minor, patch};
        } catch (Exception e) { return new int[]{0, 0, 0}; }
    }

    /**
     * Returns at the first part that differs: "1.5.9" against "1.6.1" stops at minor 5 < 6 and
     * returns true. Equal versions return false.
     */
    private static boolean lessThan(String a, String b) {
        int[] va = parseVer(a);
        int[] vb = parseVer(b);
        if (va[0] != vb[0]) return va[0] < vb[0];
        if (va[1] != vb[1]) return va[1] < vb[1];
        return va[2] < vb[2];
    }

    private static void migrateConfig() {
        String stored = TeamConfig.COMMON.configVersion.get();
        String current = "1.6.1";
        // Only an older stored version is overwritten; an equal or newer one such as "2.0" is
        // kept. An unparsable value counts as 0.0.0 and is replaced.
        if (lessThan(stored, current)) {
            LOGGER.warn("[Config] Migrating config_version {} -> {}. New HUD/overlay options will auto-populate.", stored, current);
            TeamConfig.COMMON.configVersion.set(current);
        }
    }
}
