package com.example.teammanagement.client;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * This listens on the Forge bus on the client only. All handlers are static because no instance is
 * ever created.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamManagementHUD {

    private TeamManagementHUD() {}

    // HUD state
    private static boolean hudEnabled = true;
    
    // Debug logging state
    private static boolean debugInitLogged = false;
    private static boolean debugRenderLogged = false;

    /**
     * HUD layout constants. Rendering reads the configured values from TeamConfig.COMMON.
     */
    private static final int PANEL_WIDTH = 120;
    private static final int ENTRY_HEIGHT = 16;
    private static final int PADDING = 3;
    private static final int HEAD_SIZE = 8;
    private static final int HEALTH_BAR_WIDTH = 35;
    private static final int HEALTH_BAR_HEIGHT = 6;

    /**
     * Entity cache to avoid O(N) scans every frame.
     * Key: player UUID, Value: LivingEntity in the current client level
     */
    private static final Map<UUID, LivingEntity> entityCache = new HashMap<>();
    private static long lastCacheUpdate = 0;
    private static final int CACHE_UPDATE_INTERVAL = 10; // Update every 10 ticks (0.5 seconds)
    private static ResourceKey<Level> lastLevelKey = null;
    
    /**
     * Team members cache to avoid rebuilding lists every frame.
     * Key: team ID, Value: list of team members
     */
    private static final Map<Integer, List<MemberEntry>> teamMemberCache = new HashMap<>();
    private static final Map<Integer, Long> teamCacheTimestamp = new HashMap<>();
    private static final int TEAM_CACHE_INTERVAL = 20; // Update every 20 ticks (1 second)
    private static int cacheUpdateOffset = 0;
    
    /**
     * Mob icon cache to avoid repeated registry lookups.
     * Key: entity type string, Value: ItemStack icon
     */
    private static final Map<String, ItemStack> iconCache = new HashMap<>();
    
    /**
     * Simple rendering mode for low FPS scenarios.
     */
    private static boolean useSimpleRendering = false;
    private static final int FPS_THRESHOLD = 80;
    private static long lastFpsCheck = 0;
    private static final int FPS_CHECK_INTERVAL = 40;

    /**
     * Role icon characters.
     */
    private static final String CROWN_ICON = "\u265B";
    private static final String EYE_ICON = "\uD80C\uDC80";
    private static final String MEMBER_ICON = "\uD800\uDC2A";


    /**
     * Toggle HUD on/off
     */
    public static void toggleHUD() {
        hudEnabled = !hudEnabled;
        TeamManagementMod.LOGGER.info("[HUD] HUD toggled: {}", hudEnabled ? "ENABLED" : "DISABLED");
    }

    /**
     * Check if HUD is enabled
     */
    public static boolean isHUDEnabled() {
        return hudEnabled;
    }
    
    // Track if overlay is registered (for better debugging)
    private static boolean overlayRegistered = false;
    // Whether the configured anchor drew the panel since the hotbar last came by
    private static boolean anchorRendered = false;
    
    /**
     * Marks that our own overlay is registered
     */
    public static void markOverlayRegistered() {
        overlayRegistered = true;
    }
    
    /**
     * Convert overlay anchor config string to VanillaGuiOverlay
     */
    private static net.minecraftforge.client.gui.overlay.VanillaGuiOverlay getOverlayFromConfig(String config) {
        return switch (config) {
            case "HOTBAR" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR;
            case "CHAT" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CHAT_PANEL;
            case "CROSSHAIR" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CROSSHAIR;
            case "EXPERIENCE_BAR" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.EXPERIENCE_BAR;
            case "FOOD_LEVEL" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.FOOD_LEVEL;
            case "HEALTH" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.PLAYER_HEALTH;
            case "AIR_LEVEL" -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.AIR_LEVEL;
            default -> net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR;
        };
    }

    /**
     * Update entity cache every N ticks to avoid O(N) scans every frame.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick fires in both phases. Acting only on END keeps the work to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Handle toggle keybind
        if (Keybinds.TOGGLE_TEAM_HUD != null) {
            // Every toggle, whether it turns the HUD on or off, also asks the server for fresh
            // team state.
            while (Keybinds.TOGGLE_TEAM_HUD.m_90859_()) {
                toggleHUD();
                
                // Request server sync for latest data
                com.example.teammanagement.network.NetworkHandler.sendToServer(new com.example.teammanagement.network.msg.C2SRequestTeamState());
            }
        }
        
        // Handle HUD updates
        if (!hudEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        
        // Clear caches if dimension changed
        ResourceKey<Level> currentKey = mc.f_91073_.m_46472_();
        // A level change drops every cache, so no entity from the previous level stays referenced.
        // Zeroing the timestamps lets the next interval checks pass once the game time has reached
        // the interval.
        if (lastLevelKey == null || !lastLevelKey.equals(currentKey)) {
            clearCaches();
            lastLevelKey = currentKey;
        }

        // Intervals are measured in level game time, so cache and FPS checks follow world ticks,
        // not frames.
        long currentTime = mc.f_91073_.m_46467_();
        if (currentTime - lastCacheUpdate >= CACHE_UPDATE_INTERVAL) {
            updateEntityCache(mc);
            lastCacheUpdate = currentTime;
        }
        
        // Check FPS periodically
        if (currentTime - lastFpsCheck >= FPS_CHECK_INTERVAL) {
            updateRenderingMode(mc);
            lastFpsCheck = currentTime;
        }

        // Проверим и, если нужно, запросим свежую синхронизацию с интервалом
        maybeRequestSync(currentTime);
    }
    
    /**
     * Clear all caches on dimension change
     */
    static void clearCaches() {
        entityCache.clear();
        teamMemberCache.clear();
        teamCacheTimestamp.clear();
        iconCache.clear();
        lastCacheUpdate = 0;
        lastFpsCheck = 0;
    }

    /**
     * Main HUD renderer - renders based on configured anchor from TeamConfig
     */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (!hudEnabled) return;
        
        // Skip if overlay is registered (to prevent double-rendering)
        if (overlayRegistered) return;
        
        // Read configured anchor from TeamConfig
        final String anchorConfig = TeamConfig.COMMON.hudOverlayAnchor.get().toUpperCase();
        final net.minecraftforge.client.gui.overlay.VanillaGuiOverlay targetOverlay = getOverlayFromConfig(anchorConfig);
        
        // Debug logging - log once per session
        if (TeamConfig.COMMON.debug.get() && !debugInitLogged) {
            TeamManagementMod.LOGGER.info("[HUD] Overlay event: {}", event.getOverlay().id());
            TeamManagementMod.LOGGER.info("[HUD] Config: {}, Waiting for: {}", anchorConfig, targetOverlay.id());
            debugInitLogged = true;
        }
        
        // Render when our target overlay is received
        if (hudEnabled && event.getOverlay().id().equals(targetOverlay.id())) {
            // debugRenderLogged is set only in renderHUD once the panel draws, so this message
            // repeats until then.
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] {} overlay detected, proceeding to render", anchorConfig);
            }
            anchorRendered = true;
            renderHUD(event);
        }
        // FALLBACK: If configured anchor is not available, render on hotbar
        else if (hudEnabled && event.getOverlay().id().toString().equals("minecraft:hotbar") && !anchorRendered) {
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] FALLBACK: Rendering after hotbar instead of {}", anchorConfig);
            }
            renderHUD(event);
        }
        else if (event.getOverlay().id().toString().equals("minecraft:hotbar")) anchorRendered = false;
    }
    
    /**
     * Computes the panel position from TeamConfig (predefined anchors or relative position)
     * and renders the team panel.
     */
    private static void renderHUD(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {

            GuiGraphics guiGraphics = event.getGuiGraphics();
            PoseStack poseStack = guiGraphics.m_280168_();

            int screenWidth = mc.m_91268_().m_85445_();
            int screenHeight = mc.m_91268_().m_85446_();

            // Reading position from config
            final String positionConfig = TeamConfig.COMMON.hudPosition.get().toUpperCase();
            final int panelWidth = TeamConfig.COMMON.hudPanelWidth.get();
            
            // Rendering positions: we use fixed pixels or relative coefficient from config
            int x = 0;
            int y = 10;
            if (TeamConfig.COMMON.hudUseRelativePosition.get()) {
                // Restricting values between 0..1
                double rx = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeX.get()));
                double ry = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeY.get()));
                // Converting coefficients into pixel positions on current screen
                x = (int)Math.round(rx * Math.max(0, screenWidth - panelWidth));
                // The panel height is not known yet, so a fixed 10 pixels stands in for it.
                y = (int)Math.round(ry * Math.max(0, screenHeight - 10)); // approximate; actual panel may be shorter
            } else {
                // Predefined positions (compatible logic with TOP_LEFT/TOP_RIGHT/BOTTOM_*)
                switch (positionConfig) {
                    case "TOP_LEFT":
                        x = 0; y = 10;
                        break;
                    case "TOP_RIGHT":
                        x = screenWidth - panelWidth; y = 10;
                        break;
                    case "BOTTOM_LEFT":
                        // This is a placeholder. It is replaced at 324 whenever the team has
                        // members.
                        x = 0; y = screenHeight - 100; // Approximate, will be adjusted
                        break;
                    case "BOTTOM_RIGHT":
                        x = screenWidth - panelWidth; y = screenHeight - 100;
                        break;
                    default:
                        x = 0; y = 10;
                        break;
                }
            }

            // Get player's team (prefer client-synced state to avoid cross-world leakage)
            UUID playerUUID = mc.f_91074_.m_20148_();
            int playerTeamId = getClientTeamId(playerUUID);
            // A team id of 0 or less means the player is solo, and nothing is drawn.
            if (playerTeamId <= 0) {
                // Player is solo - no HUD
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[HUD] Player not in a team (teamId={})", playerTeamId);
                }
                return;
            }
            
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] ✓ SUCCESS! Rendering HUD for team {} at position: {} (x={}, y={})", playerTeamId, positionConfig, x, y);
                debugRenderLogged = true;
            }

            // Determine if we're showing our team or an ally team via Tab.
            int commandingTeamId = TeamSelector.getSelectedTeamId();
            
            // Only show commanding team if it's different from our own team AND it's an ally.
            int displayTeamId = playerTeamId;
            boolean isOwnTeam = true;
            
            // The Tab-selected team is shown only if it is a different team and allied with ours.
            // In every other case the HUD quietly stays on the player's own team.
            if (commandingTeamId > 0 && commandingTeamId != playerTeamId) {
                // Check if commanding team is an ally
                if (com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, commandingTeamId)) {
                    displayTeamId = commandingTeamId;
                    isOwnTeam = false;
                }
            }
            
            // For BOTTOM_* use approximate number of members of future panel to position correctly.
            List<MemberEntry> previewMembers = getCachedTeamMembers(displayTeamId, mc);
            if (!TeamConfig.COMMON.hudUseRelativePosition.get() && positionConfig.startsWith("BOTTOM") && !previewMembers.isEmpty()) {
                int padding = TeamConfig.COMMON.hudPadding.get();
                int entryHeight = TeamConfig.COMMON.hudEntryHeight.get();
                // Sizes the BOTTOM panel from the member count so that its lower edge sits 10
                // pixels above the screen bottom. With padding 3, entry 16 and 4 members, the
                // height is 6 + 16 + 64 = 86 and y = screenHeight - 96.
                int panelHeight = padding * 2 + entryHeight + previewMembers.size() * entryHeight;
                y = screenHeight - panelHeight - 10;
            }

            renderTeamPanel(guiGraphics, poseStack, x, y, displayTeamId, isOwnTeam, mc);
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[HUD] Player or level is null");
            }
        }
    }


    /**
     * Renders HUD onto a GuiGraphics
     */
    public static void renderHUDDirect(GuiGraphics guiGraphics) {
        // This is the entry point for the registered overlay. It uses the same positioning rules
        // as renderHUD, and TOP_LEFT shares the default case.
        if (!hudEnabled) return;
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {

            PoseStack poseStack = guiGraphics.m_280168_();

            int screenWidth = mc.m_91268_().m_85445_();
            int screenHeight = mc.m_91268_().m_85446_();

            // Reading position from config
            final String positionConfig = TeamConfig.COMMON.hudPosition.get().toUpperCase();
            final int panelWidth = TeamConfig.COMMON.hudPanelWidth.get();

            // Calculate X position: either percentage-based or fixed
            int x = 0;
            int y = 10;
            
            if (TeamConfig.COMMON.hudUseRelativePosition.get()) {
                double rx = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeX.get()));
                double ry = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeY.get()));
                x = (int)Math.round(rx * Math.max(0, screenWidth - panelWidth));
                y = (int)Math.round(ry * Math.max(0, screenHeight - 10));
            } else {
                switch (positionConfig) {
                    case "TOP_RIGHT": x = screenWidth - panelWidth; y = 10; break;
                    case "BOTTOM_LEFT": x = 0; y = screenHeight - 100; break;
                    case "BOTTOM_RIGHT": x = screenWidth - panelWidth; y = screenHeight - 100; break;
                    default: x = 0; y = 10; break; // TOP_LEFT
                }
            }

            // Prefer client-synced team id to avoid cross-world leaks
            int playerTeamId = getClientTeamId(mc.f_91074_.m_20148_());
            if (playerTeamId <= 0) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[HUD] Player not in a team (overlay, teamId={})", playerTeamId);
                }
                return;
            }
            
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] ✓ SUCCESS! Rendering HUD (overlay) for team {} at position: {} (x={}, y={})", playerTeamId, positionConfig, x, y);
                debugRenderLogged = true;
            }

            // Determine if we're showing our team or an ally team via Tab.
            int commandingTeamId = TeamSelector.getSelectedTeamId();

            // Only use ally team for display if it's different from our own team AND it's an ally.
            int displayTeamId = playerTeamId;
            boolean isOwnTeam = true;

            if (commandingTeamId > 0 && commandingTeamId != playerTeamId) {
                // Check if commanding team is an ally
                if (com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, commandingTeamId)) {
                    displayTeamId = commandingTeamId;
                    isOwnTeam = false;
                }
            }

            // For BOTTOM_* use approximate number of members of future panel to position correctly.
            List<MemberEntry> previewMembers = getCachedTeamMembers(displayTeamId, mc);
            if (!TeamConfig.COMMON.hudUseRelativePosition.get() && positionConfig.startsWith("BOTTOM") && !previewMembers.isEmpty()) {
                int padding = TeamConfig.COMMON.hudPadding.get();
                int entryHeight = TeamConfig.COMMON.hudEntryHeight.get();
                int panelHeight = padding * 2 + entryHeight + previewMembers.size() * entryHeight;
                y = screenHeight - panelHeight - 10;
            }
            
            renderTeamPanel(guiGraphics, poseStack, x, y, displayTeamId, isOwnTeam, mc);
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[HUD] Player or level is null (overlay)");
            }
        }
    }

    /**
     * Prefer team id from client-synced state,
     * fall back to TeamManager when no sync is available.
     */
    private static int getClientTeamId(UUID uuid) {
        // Synced state wins, and the first synced team that lists the uuid is used. TeamManager is
        // asked both when there is no sync and when the sync does not list the uuid.
        com.example.teammanagement.network.msg.S2CSyncTeamState sync = ClientState.get();
        if (sync != null) {
            for (com.example.teammanagement.network.msg.S2CSyncTeamState.Team t : sync.teams) {
                for (com.example.teammanagement.network.msg.S2CSyncTeamState.Member m : t.members) {
                    if (uuid.equals(m.uuid)) return t.id;
                }
            }
        }
        return TeamManager.getTeamId(uuid);
    }
    
    /**
     * Render team panel with optional header and all members.
     * Returns the bottom Y of the panel.
     */
    private static int renderTeamPanel(GuiGraphics guiGraphics, PoseStack poseStack,
                                       int x, int y, int teamId, boolean isOwnTeam, Minecraft mc) {
        List<MemberEntry> members = getCachedTeamMembers(teamId, mc);

        // With no members, nothing is drawn, not even the border, and y comes back unchanged.
        if (members.isEmpty()) return y;

        // Reading HUD parameters from config
        int panelWidth = TeamConfig.COMMON.hudPanelWidth.get();
        int padding = TeamConfig.COMMON.hudPadding.get();
        int entryHeight = TeamConfig.COMMON.hudEntryHeight.get();

        // Final panel height, computed in advance.
        int panelHeight = TeamConfig.COMMON.hudShowHeader.get()
                ? padding * 2 + entryHeight + members.size() * entryHeight
                : padding * 2 + members.size() * entryHeight;

        // Clean minimal border - top only, very subtle
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int borderAlpha = 0x40; // 25% opacity
        // The colour is ARGB. Alpha 0x40 in the top byte is 64/255, about 25%. Own team is green,
        // an ally team is grey.
        int borderColor = isOwnTeam ? (borderAlpha << 24) | 0x4CAF50 : (borderAlpha << 24) | 0x606060;

        // Just a thin line at top
        guiGraphics.m_280024_(x, y, x + panelWidth, y + 1, borderColor, borderColor);

        // Blending is enabled only around the translucent line, so later draws are not affected.
        RenderSystem.disableBlend();

        int currentY = y + padding;

        // Header (if enabled in config)
        if (TeamConfig.COMMON.hudShowHeader.get()) {
            String teamName = "Team " + teamId;
            int memberCount = members.size();
            // The header shows the configured maximum, not a synced one.
            int maxMembers = TeamConfig.COMMON.maxTeamSize.get();
            String headerText = teamName + " [" + memberCount + "/" + maxMembers + "]";
            if (!isOwnTeam) {
                headerText += " [TAB]";
            }

            // Clean header text
            guiGraphics.m_280056_(mc.f_91062_, headerText,
                    x + padding, currentY + 2, 0xFFFFFFFF, true);

            currentY += entryHeight;

            // Separator line
            guiGraphics.m_280509_(x + padding, currentY, x + panelWidth - padding, currentY + 1, 0xFF404040);

            currentY += 2;
        }

        // Render members
        for (MemberEntry member : members) {
            renderMemberEntry(guiGraphics, poseStack, x + padding, currentY, member, mc);
            currentY += entryHeight;
        }

        // Return bottom Y for stacking additional panels
        return y + panelHeight;
    }

    /**
     * Render single member entry
     */
    private static void renderMemberEntry(GuiGraphics guiGraphics, PoseStack poseStack,
                                          int x, int y, MemberEntry member, Minecraft mc) {
        int currentX = x;
        int entryH = TeamConfig.COMMON.hudEntryHeight.get();
        int centerY = y + entryH / 2;
        int halfH = Math.max(1, entryH / 2);

        // Read configured sizes
        int headSize = TeamConfig.COMMON.hudHeadSize.get();
        // Render head
        renderEntityHead(guiGraphics, poseStack, currentX, y + 4, member.entity);
        currentX += headSize + 4;

        // Role icon
        String roleIcon = getRoleIcon(member.role);
        if (!roleIcon.isEmpty()) {
            guiGraphics.m_280056_(mc.f_91062_, roleIcon, currentX, centerY - 4, getRoleColor(member.role), true);
            currentX += 12;
        } else {
            currentX += 2;
        }

        // Health bar
        int healthBarWidth = TeamConfig.COMMON.hudHealthBarWidth.get();
        int healthBarHeight = TeamConfig.COMMON.hudHealthBarHeight.get();

        // Prepare downed/fallback visuals
        boolean isDowned = member.downed && member.downedMaxHp > 0;
        float hp = member.health;
        float maxHp = member.maxHealth;
        // Compute lines positions
        String nameLabel = member.nameOverride;
        if (nameLabel == null || nameLabel.isEmpty()) {
            // Fallback: entity or synced name
            try {
                if (member.entity instanceof net.minecraft.world.entity.player.Player pl) {
                    nameLabel = pl.m_7755_().getString();
                } else if (member.entity != null) {
                    nameLabel = member.entity.m_8077_() ? member.entity.m_5446_().getString() : member.entity.m_6095_().m_20676_().getString();
                } else {
                    nameLabel = "";
                }
            } catch (Throwable ignored) { nameLabel = ""; }
        }
        // Draw name at top line as separate hint
        int nameY = y + Math.max(0, (halfH - mc.f_91062_.f_92710_) / 2);
        if (nameLabel != null && !nameLabel.isEmpty()) {
            guiGraphics.m_280056_(mc.f_91062_, nameLabel, currentX, nameY, 0xFFFFFFFF, false);
            if (isDowned) {
                // DOWN print after name
                int nx = currentX + mc.f_91062_.m_92895_(nameLabel) + 4;
                guiGraphics.m_280056_(mc.f_91062_, "DOWN", nx, nameY, 0xFFFFA000, false);
            }
        }
        // Each entry is split into two halves: the name sits in the top half and the health bar in
        // the bottom half. With entryHeight 16 and barHeight 6, halfH is 8 and barY = y + 8 + (8 -
        // 6) / 2 = y + 9.
        int barY = y + halfH + Math.max(0, (halfH - healthBarHeight) / 2);

        if (isDowned) {
            hp = Math.max(0f, member.downedHp);
            maxHp = Math.max(1f, member.downedMaxHp);
        }
        // The ratio is capped at 1 so overheal cannot draw past the bar.
        float healthPercent = Math.min(1.0f, hp / maxHp);
        int healthColor = isDowned ? 0xFFFFA000 : getHealthColor(healthPercent);

        // Background
        guiGraphics.m_280509_(currentX, barY, currentX + healthBarWidth, barY + healthBarHeight, 0xFF202020);

        // Fill
        int filledWidth = (int)(healthBarWidth * healthPercent);
        // The fill is inset one pixel inside the border. For 14/20 HP, 35 * 0.7 = 24 and the fill
        // runs from x+1 to x+22. At 0% both edges are x+1, so the fill is empty.
        guiGraphics.m_280509_(currentX + 1, barY + 1, currentX + Math.max(1, filledWidth - 2), barY + healthBarHeight - 1, healthColor);

        // Border
        guiGraphics.m_280509_(currentX, barY, currentX + healthBarWidth, barY + 1, 0xFF606060);
        guiGraphics.m_280509_(currentX, barY + healthBarHeight - 1, currentX + healthBarWidth, barY + healthBarHeight, 0xFF606060);
        guiGraphics.m_280509_(currentX, barY, currentX + 1, barY + healthBarHeight, 0xFF606060);
        guiGraphics.m_280509_(currentX + healthBarWidth - 1, barY, currentX + healthBarWidth, barY + healthBarHeight, 0xFF606060);


        // Optional: Battery shield bar next to the health bar
        if (TeamConfig.COMMON.hudShowShieldBar.get()) {
            // Получаем текущие данные щита через компат-слой Battery
            java.util.Optional<com.example.teammanagement.compat.BatteryShieldCompat.ShieldData> shieldOpt = com.example.teammanagement.compat.BatteryShieldCompat.getShieldData(member.entity);
            if (shieldOpt.isPresent()) {
                com.example.teammanagement.compat.BatteryShieldCompat.ShieldData data = shieldOpt.get();
                // Нормализация: защита от max<=0, чтобы не делить на ноль
                if (data.max() > 0.01f) {
                    float shieldPct = Math.min(1.0f, data.shield() / Math.max(0.01f, data.max()));
                    // Конфигурируемые параметры
                    int shieldHeight = Math.max(3, healthBarHeight - 2);
                    String placement = "BELOW";
                    int shieldOffsetX = 0;
                    int shieldOffsetY = 0;
                    // Each setting is read on its own, so a failing read keeps only that value at
                    // its default.
                    try {
                        placement = TeamConfig.COMMON.hudShieldBarPlacement.get();
                    } catch (Throwable ignored) {}
                    try { shieldOffsetX = TeamConfig.COMMON.hudShieldBarOffsetX.get(); } catch (Throwable ignored) {}
                    try { shieldOffsetY = TeamConfig.COMMON.hudShieldBarOffsetY.get(); } catch (Throwable ignored) {}
                    // Базовая Y-координата в соответствии с размещением
                    int shieldYBase = (placement != null && placement.equalsIgnoreCase("ABOVE"))
                            ? (barY - shieldHeight - 2)
                            : (barY + healthBarHeight + 2);
                    // Применяем оффсеты
                    int shieldX = currentX + shieldOffsetX;
                    int shieldY = shieldYBase + shieldOffsetY;
                    int shieldFill = (int)(healthBarWidth * shieldPct);

                    // Цвет по тиру
                    com.example.teammanagement.compat.BatteryShieldCompat.ShieldTier tier = com.example.teammanagement.compat.BatteryShieldCompat.tierForMax(data.max());
                    int shieldColor = com.example.teammanagement.compat.BatteryShieldCompat.colorForTier(tier);

                    // Фон полосы щита
                    guiGraphics.m_280509_(shieldX, shieldY, shieldX + healthBarWidth, shieldY + shieldHeight, 0xFF1A1E2A);
                    // Заполнение
                    guiGraphics.m_280509_(shieldX + 1, shieldY + 1, shieldX + Math.max(1, shieldFill - 2), shieldY + shieldHeight - 1, shieldColor);
                    // Рамка
                    guiGraphics.m_280509_(shieldX, shieldY, shieldX + healthBarWidth, shieldY + 1, 0x803B5670);
                    guiGraphics.m_280509_(shieldX, shieldY + shieldHeight - 1, shieldX + healthBarWidth, shieldY + shieldHeight, 0x803B5670);
                    guiGraphics.m_280509_(shieldX, shieldY, shieldX + 1, shieldY + shieldHeight, 0x803B5670);
                    guiGraphics.m_280509_(shieldX + healthBarWidth - 1, shieldY, shieldX + healthBarWidth, shieldY + shieldHeight, 0x803B5670);
                }
            }
        }

        // The shield bar does not move x: it shares the health bar's column.
        currentX += healthBarWidth + 4;

        // Health percentage
        if (TeamConfig.COMMON.hudShowHealthPercentage.get()) {
            // The percentage is truncated, so 0.999 shows as 99%.
            String healthText = (int)(healthPercent * 100) + "%";
            int textY = barY + healthBarHeight / 2 - 4;
            guiGraphics.m_280056_(mc.f_91062_, healthText, currentX, textY, healthColor, true);
            // A fixed 32 pixels is reserved whatever the text width.
            currentX += 32;
        }

        // Task display
        if (TeamConfig.COMMON.hudShowTaskDisplay.get()) {
            String taskName = getTaskDisplayName(member.task);
            if (taskName != null && !taskName.isEmpty()) {
                int taskColor = getTaskColor(member.task);
                int textY = barY + healthBarHeight / 2 - 4;
                guiGraphics.m_280056_(mc.f_91062_, taskName, currentX, textY, taskColor, false);
            }
        }
    }

    /**
     * Render entity head icon (for LivingEntities).
     * Optimized with simple rendering mode for low FPS.
     */
    private static void renderEntityHead(GuiGraphics guiGraphics, PoseStack poseStack,
                                         int x, int y, LivingEntity entity) {
        // Early null-check for performance
        if (entity == null) {
            return;
        }
        
        // Translating to the icon centre lets every icon draw around the origin. The push here has
        // to stay balanced with the pop at 699 on every path.
        poseStack.m_85836_();
        poseStack.m_252880_(x + 4, y + 4, 0.0F);

        if (entity instanceof AbstractClientPlayer player) {
            poseStack.m_85841_(1.0f, 1.0f, 1.0f);

            // Get player skin
            ResourceLocation skinLocation = player.m_108560_();

            // Get player skin texture
            RenderSystem.setShaderTexture(0, skinLocation);
            
            // Enable blending once for both layers
            RenderSystem.enableBlend();

            // Render face (8x8 from UV 8,8) - base layer
            guiGraphics.m_280411_(skinLocation, -4, -4, 8, 8, 8.0F, 8.0F, 8, 8, 64, 64);

            // Render hat/overlay layer (UV 40,8)
            guiGraphics.m_280411_(skinLocation, -4, -4, 8, 8, 40.0F, 8.0F, 8, 8, 64, 64);
            
            RenderSystem.disableBlend();
        } else {
            // For all mobs - check simple rendering mode
            if (useSimpleRendering) {
                // Low FPS: use simple colored square instead of 3D icons
                int mobColor = getMobColor(entity);
                guiGraphics.m_280509_(-4, -4, 4, 4, mobColor);
            } else {
                // Normal mode: try to render 3D icon
                ItemStack iconItem = getCachedMobIcon(entity);
                if (iconItem != null && !iconItem.m_41619_()) {
                    // Items render at 16 pixels. Half scale with the -8,-8 origin puts the icon in
                    // the same -4..4 box as the face and the colour squares.
                    poseStack.m_85841_(0.5f, 0.5f, 1.0f);
                    guiGraphics.m_280480_(iconItem, -8, -8);
                } else {
                    // Fallback: colored square for all mobs
                    int mobColor = getMobColor(entity);
                    guiGraphics.m_280509_(-4, -4, 4, 4, mobColor);
                }
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Get cached mob icon - uses iconCache to avoid repeated registry lookups.
     */
    private static ItemStack getCachedMobIcon(LivingEntity entity) {
        String entityType = entity.m_6095_().toString();
        // Icons are cached per entity type string until clearCaches runs. An empty result is
        // cached as well, so a failed lookup is not retried every frame.
        return iconCache.computeIfAbsent(entityType, k -> getMobIcon(entity));
    }

    /**
     * Get mob icon as ItemStack for 3D rendering.
     * Returns the mob's head item (e.g., ZOMBIE_HEAD) or spawn egg.
     */
    private static ItemStack getMobIcon(LivingEntity entity) {
        // The full registry id, including its namespace, is used. "minecraft:zombie" becomes
        // "minecraft:zombie_head" at 743.
        String entityName = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())).toLowerCase();

        // Priority 1: Try to get mob head item
        net.minecraft.world.level.block.Block headBlock = getMobHeadBlock(entityName);
        if (headBlock != null && headBlock != net.minecraft.world.level.block.Blocks.f_50016_) {
            return new ItemStack(headBlock.m_5456_());
        }

        // Priority 2: Fallback to spawn egg
        net.minecraft.world.item.Item spawnEgg = getSpawnEgg(entity);
        if (spawnEgg != null && spawnEgg != net.minecraft.world.item.Items.f_41852_) {
            return new ItemStack(spawnEgg);
        }

        // Fallback: empty stack
        return ItemStack.f_41583_;
    }

    /**
     * Get mob head block based on entity name.
     * Tries to find {entityName}_head or {entityName}_skull in registry.
     */
    private static net.minecraft.world.level.block.Block getMobHeadBlock(String entityName) {
        // Common head/skull patterns
        String[] headSuffixes = {"_head", "_skull"};

        for (String suffix : headSuffixes) {
            try {
                ResourceLocation headId = ResourceLocation.m_135820_(entityName + suffix);
                if (headId == null) continue;

                net.minecraft.world.level.block.Block block = BuiltInRegistries.f_256975_.m_7745_(headId);
                // A lookup that yields Blocks.f_50016_ counts as not found, and the next suffix is
                // tried.
                if (block != null && block != net.minecraft.world.level.block.Blocks.f_50016_) {
                    return block;
                }
            } catch (Exception e) {
                // Continue trying other suffixes
            }
        }

        // Special cases for common mobs without direct head block
        if (entityName.contains("zombie")) {
            return net.minecraft.world.level.block.Blocks.f_50314_;
        } else if (entityName.contains("wither_skeleton")) {
            return net.minecraft.world.level.block.Blocks.f_50312_;
        } else if (entityName.contains("skeleton")) {
            return net.minecraft.world.level.block.Blocks.f_50310_;
        } else if (entityName.contains("creeper")) {
            return net.minecraft.world.level.block.Blocks.f_50318_;
        } else if (entityName.contains("dragon")) {
            return net.minecraft.world.level.block.Blocks.f_50320_;
        } else if (entityName.contains("piglin")) {
            return net.minecraft.world.level.block.Blocks.f_260630_;
        }

        return null;
    }

    /**
     * Get spawn egg for this mob.
     * Spawn egg ID follows pattern: {entityid}_spawn_egg
     */
    private static net.minecraft.world.item.Item getSpawnEgg(LivingEntity entity) {
        try {
            // Get entity ID from registry
            ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (entityId == null) return null;

            // Build spawn egg ID: "minecraft:zombie_spawn_egg"
            String namespace = entityId.m_135827_();
            String path = entityId.m_135815_() + "_spawn_egg";
            ResourceLocation eggId = ResourceLocation.fromNamespaceAndPath(namespace, path);

            net.minecraft.world.item.Item egg = BuiltInRegistries.f_257033_.m_7745_(eggId);
            return (egg != null && egg != net.minecraft.world.item.Items.f_41852_) ? egg : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Update rendering mode based on current FPS.
     * Switches to simple mode if FPS drops below threshold.
     */
    private static void updateRenderingMode(Minecraft mc) {
        int currentFps = mc.m_260875_();

        // The 10 FPS gap means simple mode turns on below 80 and off only above 90. Between those
        // values the current mode stays, so the mode does not flicker. FPS is sampled every 40
        // ticks.
        if (currentFps < FPS_THRESHOLD && !useSimpleRendering) {
            useSimpleRendering = true;
            TeamManagementMod.LOGGER.info("[HUD] FPS below {}. Switching to simple rendering mode.", FPS_THRESHOLD);
        } else if (currentFps > FPS_THRESHOLD + 10 && useSimpleRendering) {
            // 10 FPS hysteresis to prevent flickering
            useSimpleRendering = false;
            TeamManagementMod.LOGGER.info("[HUD] FPS recovered. Switching to normal rendering mode.");
        }
    }

    /**
     * Get color for mob based on type (for simple rendering).
     */
    private static int getMobColor(LivingEntity entity) {
        // The first substring that matches wins, so a zombie villager counts as zombie, not
        // villager.
        String entityName = entity.m_6095_().toString().toLowerCase();

        // Common mob colors
        if (entityName.contains("zombie")) return 0xFF00AA00;
        if (entityName.contains("skeleton")) return 0xFFCCCCCC;
        if (entityName.contains("spider")) return 0xFF8B0000;
        if (entityName.contains("creeper")) return 0xFF00FF00;
        if (entityName.contains("enderman")) return 0xFF800080;
        if (entityName.contains("villager")) return 0xFF8B4513;
        if (entityName.contains("piglin")) return 0xFFFFAA88;
        if (entityName.contains("blaze")) return 0xFFFFAA00;
        if (entityName.contains("witch")) return 0xFF551A8B;

        return 0xFF808080; // Default gray for unknown mobs
    }

    /**
     * Update the entity cache by scanning the client level once.
     */
    private static void updateEntityCache(Minecraft mc) {
        // Clear stale entries (dead or unloaded entities)
        entityCache.entrySet().removeIf(entry -> {
            LivingEntity entity = entry.getValue();
            return entity == null || !entity.m_6084_() || entity.m_213877_();
        });
        
        // Scan client entities for LivingEntities
        if (mc.f_91073_ != null) {
            for (Entity ent : mc.f_91073_.m_104735_()) {
                if (ent instanceof LivingEntity living && living.m_6084_()) {
                    entityCache.put(living.m_20148_(), living);
                }
            }
        }
    }
    
    /**
     * Get team members from cache, rebuilding team list every TEAM_CACHE_INTERVAL ticks (1 second).
     * This prevents expensive list rebuilding every frame.
     */
    private static List<MemberEntry> getCachedTeamMembers(int teamId, Minecraft mc) {
        long currentTime = mc.f_91073_.m_46467_();
        Long lastUpdate = teamCacheTimestamp.get(teamId);
        
        // Staggered cache update: each team updates at a different tick based on teamId
        int teamOffset = (teamId * 7) % TEAM_CACHE_INTERVAL; // Prime multiplier for better distribution
        long timeSinceUpdate = lastUpdate == null ? TEAM_CACHE_INTERVAL : (currentTime - lastUpdate);
        
        // Rebuild when there is no cache yet, or when it is stale and it's this team's turn to update
        if (lastUpdate == null || (timeSinceUpdate >= TEAM_CACHE_INTERVAL &&
            (currentTime % TEAM_CACHE_INTERVAL) == teamOffset)) {
            
            // Rebuild cache for this team
            List<MemberEntry> members = collectTeamMembers(teamId, mc);
            teamMemberCache.put(teamId, members);
            teamCacheTimestamp.put(teamId, currentTime);
            return members;
        }
        
        // Return cached list
        return teamMemberCache.getOrDefault(teamId, new ArrayList<>());
    }
    
    /**
     * Collect team members from entity cache.
     * Returns list of team members with their entities, roles, health, and tasks.
     */
    private static List<MemberEntry> collectTeamMembers(int teamId, Minecraft mc) {
        List<MemberEntry> members = new ArrayList<>();
        
        // Collect all team members (from synced state or from cached entities)
        UUID leaderUuid = getClientLeaderUUID(teamId);

        Set<UUID> allMembers = new HashSet<>();
        if (leaderUuid != null) allMembers.add(leaderUuid);
        // Try to use synced state for client-side membership
        com.example.teammanagement.network.msg.S2CSyncTeamState sync = ClientState.get();
        Map<UUID, com.example.teammanagement.network.msg.S2CSyncTeamState.Member> syncedById = new HashMap<>();
        // When a sync exists, membership comes only from it. The entity-cache scan through
        // TeamManager runs only when the client has no synced state at all.
        if (sync != null) {
            for (var t : sync.teams) {
                if (t.id == teamId) {
                    for (var m : t.members) {
                        allMembers.add(m.uuid);
                        syncedById.put(m.uuid, m);
                    }
                    break;
                }
            }
        } else {
            // Fallback: use TeamManager team data for cached entities
            for (Map.Entry<UUID, LivingEntity> entry : entityCache.entrySet()) {
                if (TeamManager.getTeamId(entry.getKey()) == teamId) {
                    allMembers.add(entry.getKey());
                }
            }
        }
        
        // Build member list from cached entities
        for (UUID memberId : allMembers) {
            LivingEntity entity = entityCache.get(memberId);
            var synced = syncedById.get(memberId);
            boolean downed;
            int downedHp;
            int downedMaxHp;

            // Prefer live entity if present client-side
            float health;
            float maxHealth;
            String nameOverride = null;
            // A live, alive entity supplies health and max health. Synced values and the synced
            // name are used only when no live entity is present, for example for allies out of
            // range.
            if (entity != null && entity.m_6084_()) {
                health = entity.m_21223_();
                maxHealth = entity.m_21233_();
            } else if (synced != null) {
                // Fallback to synced ally health/max for out-of-range allies
                health = synced.hp;
                maxHealth = synced.maxHp;
                nameOverride = synced.name;
            } else {
                // Nothing to render
                continue;
            }

            // Downed visuals: prefer synced downed payload; fallback to PlayerRevive flag if entity is player
            downed = false; downedHp = 0; downedMaxHp = 0;
            if (synced != null) {
                downed = synced.downed;
                downedHp = synced.downedHp;
                downedMaxHp = synced.downedMaxHp;
            } else {
                try {
                    // The PlayerRevive path is used only without a synced entry. It takes the
                    // player's current health rounded up as downed HP and a fixed maximum of 10.
                    if (entity instanceof net.minecraft.world.entity.player.Player pl && com.example.teammanagement.compat.PlayerReviveCompat.isPlayerBleeding(pl)) {
                        downed = true;
                        downedHp = (int) Math.ceil(pl.m_21223_());
                        downedMaxHp = 10;
                    }
                } catch (Throwable ignored) { }
            }
            TeamRole role = getClientRole(memberId);
            String task = getCurrentTask(entity, teamId);
            
            // Apply visibility settings from config
            boolean isSelf = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(memberId);
            // The visibility filters run after the data is gathered. Hidden members and deserters
            // never reach the panel, so they are also left out of the header count.
            if (!TeamConfig.COMMON.hudShowSelfInfo.get() && isSelf) continue;
            if (!TeamConfig.COMMON.hudShowTeamInfo.get() && !isSelf) continue;
            if (role == TeamRole.DESERTER) continue; // Skip deserters
            
            members.add(new MemberEntry(memberId, entity, role, health, maxHealth, downed, downedHp, downedMaxHp, task, nameOverride));
        }
        
        // Sort members: Leader first, then Scouts (EDGE), then everyone else
        members.sort((a, b) -> {
            int rankA = getRolePriority(a.role);
            int rankB = getRolePriority(b.role);
            return Integer.compare(rankA, rankB);
        });
        
        return members;
    }
    
    /**
     * The exact enum name is tried first, then TeamRole.fromString for other spellings. Null maps
     * to MEMBER.
     */
    private static TeamRole parseRoleString(String s) {
        if (s == null) return TeamRole.MEMBER;
        try {
            return TeamRole.valueOf(s);
        } catch (Throwable ignored) {
            // Fallback for any other capitalization
            return TeamRole.fromString(s);
        }
    }

    private static TeamRole getClientRole(UUID uuid) {
        var sync = ClientState.get();
        if (sync != null) {
            for (var t : sync.teams) {
                for (var m : t.members) {
                    if (uuid.equals(m.uuid)) {
                        return parseRoleString(m.role);
                    }
                }
            }
        }
        return TeamManager.getRole(uuid);
    }

    private static UUID getClientLeaderUUID(int teamId) {
        var sync = ClientState.get();
        if (sync != null) {
            for (var t : sync.teams) {
                if (t.id == teamId) {
                    for (var m : t.members) {
                        // The first member whose role parses as LEADER is taken as the team
                        // leader.
                        if (parseRoleString(m.role) == TeamRole.LEADER) {
                            return m.uuid;
                        }
                    }
                }
            }
        }
        return TeamManager.getLeaderUUID(teamId);
    }

    private static long lastSyncRequestTick = 0;
    private static void maybeRequestSync(long currentTick) {
        if (ClientState.get() == null) {
            // Math.abs also fires when game time runs behind the last request, as after joining
            // another level. Requests repeat every 40 ticks only while the client has no synced
            // state.
            if (Math.abs(currentTick - lastSyncRequestTick) > 40) { // ask once per 2 seconds
                com.example.teammanagement.network.NetworkHandler.sendToServer(new com.example.teammanagement.network.msg.C2SRequestTeamState());
                lastSyncRequestTick = currentTick;
            }
        }
    }
    
    /**
     * Get role priority for sorting (lower = higher priority)
     */
    private static int getRolePriority(TeamRole role) {
        if (role == TeamRole.LEADER) return 0; // Leader first
        if (role == TeamRole.EDGE) return 1;   // Scouts second
        return 2;                               // Everyone else last
    }
    
    /**
     * Get current task for a team member.
     * Priority: orders > last command > idle
     */
    private static String getCurrentTask(LivingEntity entity, int teamId) {
        // Check active order
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        // The team order wins over the last command. The task depends only on the team, so every
        // member shows the same one.
        if (order != null) {
            // Special case: NONE is shown as HOLD
            if (order == TeamOrders.Order.NONE) return "HOLD";
            // Return order name directly - getTaskDisplayName will translate
            return order.name();
        }
        
        String lastCommand = ClientInputHandler.getLastCommand(teamId);
        if (lastCommand != null) {
            return lastCommand;
        }
        
        return "Idle";
    }
    
    /**
     * Get role icon (from config)
     */
    private static String getRoleIcon(TeamRole role) {
        if (role == TeamRole.LEADER) return TeamConfig.COMMON.hudCrownIcon.get();
        if (role == TeamRole.EDGE) return TeamConfig.COMMON.hudEyeIcon.get();
        return TeamConfig.COMMON.hudMemberIcon.get();
    }

    /**
     * Get role color
     */
    private static int getRoleColor(TeamRole role) {
        if (role == TeamRole.LEADER) return 0xFFFFD700; // Gold
        if (role == TeamRole.EDGE) return 0xFF00BFFF;   // Cyan
        return 0xFFFFFFFF; // White for everyone else
    }
    
    /**
     * Get health bar color based on percentage
     */
    private static int getHealthColor(float healthPercent) {
        // The thresholds are strict: exactly 0.6 is yellow and exactly 0.3 is red.
        if (healthPercent > 0.6f) return 0xFF00FF00; // Green
        if (healthPercent > 0.3f) return 0xFFFFFF00; // Yellow
        return 0xFFFF0000; // Red
    }
    
    /**
     * Get task color
     */
    private static int getTaskColor(String task) {
        if (task == null || task.isEmpty()) return 0xFF606060;
        // Task names are compared in lower case here and in upper case at 1108. Unknown names fall
        // back to a light grey colour, and at 1116 they are shown as they are.
        return switch (task.toLowerCase()) {
            // Main tasks
            case "march", "marching" -> 0xFF4CAF50;        // Green
            case "onslaught", "attack", "attacking", "fight", "fighting" -> 0xFFFF5722;       // Red-orange
            case "retreat", "retreating", "flee", "fleeing" -> 0xFFFFC107;      // Yellow
            case "ambush", "ambushing" -> 0xFF9C27B0;      // Purple
            case "lookout", "scout", "scouting" -> 0xFF2196F3;       // Blue
            case "follow", "following" -> 0xFF00BCD4;       // Teal
            case "hold" -> 0xFF808080;                     // Gray
            case "active" -> 0xFF90CAF9;                   // Light blue
            case "idle" -> 0xFF606060;                     // Dark gray
            default -> 0xFFB0B0B0;                         // Light gray for unknown
        };
    }

    /**
     * Convert new Order names to short display names
     */
    private static String getTaskDisplayName(String task) {
        if (task == null || task.isEmpty()) return "";
        return switch (task.toUpperCase()) {
            case "MARCH" -> "March";
            case "ONSLAUGHT", "ATTACK" -> "Attack";
            case "RETREAT" -> "Retreat";
            case "AMBUSH" -> "Ambush";
            case "LOOKOUT", "SCOUT" -> "Scout";
            case "HOLD" -> "Hold";
            case "IDLE" -> "Idle";
            default -> task;
        };
    }

    /**
     * Team member data holder
     */
    private static class MemberEntry {
        final UUID uuid;
        final LivingEntity entity;
        final TeamRole role;
        final float health;
        final float maxHealth;
        final boolean downed;
        final int downedHp;
        final int downedMaxHp;
        final String task; // Raw task name; getTaskDisplayName converts it for display
        final String nameOverride;

        MemberEntry(UUID uuid, LivingEntity entity, TeamRole role, float health, float maxHealth, boolean downed, int downedHp, int downedMaxHp, String task, String nameOverride) {
            this.uuid = uuid;
            this.entity = entity;
            this.role = role;
            this.health = health;
            this.maxHealth = maxHealth;
            this.downed = downed;
            this.downedHp = downedHp;
            this.downedMaxHp = downedMaxHp;
            this.task = task;
            this.nameOverride = nameOverride;
        }
    }
}
