/*
 * Creates ten key mappings in one shared category and registers them when the client-side key
 * registration event fires on the mod bus. The mappings are kept in public static fields that stay
 * null until register runs, so any read before that event finds null.
 */
package com.example.teammanagement.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * value = Dist.CLIENT limits the subscription to the client, and bus = MOD is needed because
 * RegisterKeyMappingsEvent is posted on the mod event bus.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Keybinds {
    public static KeyMapping ONSLAUGHT;
    public static KeyMapping RETREAT;
    public static KeyMapping AMBUSH;
    public static KeyMapping PINCER;
    public static KeyMapping LOOKOUT;
    public static KeyMapping MARCH;
    public static KeyMapping SUPPRESSION;
    public static KeyMapping CYCLE_TEAM;
    public static KeyMapping TOGGLE_OVERHEAD_INFO;
    public static KeyMapping TOGGLE_TEAM_HUD;

    private Keybinds() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // Default keys are GLFW key codes (B, R, J, P, L, M, G, Tab, O, H).
        ONSLAUGHT = new KeyMapping("key.teammanagement.onslaught", 66, "key.categories.teammanagement");
        // The first argument is the translation key for the name shown in the controls screen; the
        // third groups all ten under one category heading.
        RETREAT = new KeyMapping("key.teammanagement.retreat", 82, "key.categories.teammanagement");
        AMBUSH = new KeyMapping("key.teammanagement.ambush", 74, "key.categories.teammanagement");
        PINCER = new KeyMapping("key.teammanagement.pincer", 80, "key.categories.teammanagement");
        LOOKOUT = new KeyMapping("key.teammanagement.lookout", 76, "key.categories.teammanagement");
        MARCH = new KeyMapping("key.teammanagement.march", 77, "key.categories.teammanagement");
        SUPPRESSION = new KeyMapping("key.teammanagement.suppression", 71, "key.categories.teammanagement");
        CYCLE_TEAM = new KeyMapping("key.teammanagement.cycle_team", 258, "key.categories.teammanagement");
        TOGGLE_OVERHEAD_INFO = new KeyMapping("key.teammanagement.toggle_overhead_info", 79, "key.categories.teammanagement");
        TOGGLE_TEAM_HUD = new KeyMapping("key.teammanagement.toggle_team_hud", 72, "key.categories.teammanagement");

        // Constructing a mapping is not enough; each one must be passed to the event to be
        // registered.
        event.register(ONSLAUGHT);
        event.register(RETREAT);
        event.register(AMBUSH);
        event.register(PINCER);
        event.register(LOOKOUT);
        event.register(MARCH);
        event.register(SUPPRESSION);
        event.register(CYCLE_TEAM);
        event.register(TOGGLE_OVERHEAD_INFO);
        event.register(TOGGLE_TEAM_HUD);
    }
}
