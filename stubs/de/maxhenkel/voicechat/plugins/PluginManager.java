// Stand-in for Simple Voice Chat's plugin host (the mod cannot be had here): when the server starts it finds the @ForgeVoicechatPlugin classes among the loaded mods' classes and lets each register its listeners; a player talking posts a MicrophonePacketEvent to them.
package de.maxhenkel.voicechat.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "voicechat")
public final class PluginManager {
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    @SubscribeEvent
    @SuppressWarnings("unchecked")
    public static void onServerStarting(ServerStartingEvent event) throws ReflectiveOperationException {
        LISTENERS.clear();
        // The API handed to each plugin here has no methods, unlike Simple Voice Chat's, which
        // offers plugins the voice chat's services.
        VoicechatApi api = new VoicechatApi() {
        };
        for (String name : ModList.get().getModClasses()) {
            Class<?> c = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class)) continue;
            VoicechatPlugin plugin = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
            plugin.initialize(api);
            plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                @Override
                public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                    LISTENERS.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(e -> onEvent.accept((T) e));
                }
            });
        }
    }

    /** A voice packet from the player's microphone reaches every listener of MicrophonePacketEvent. */
    public static void talk(ServerPlayer player) {
        // The event here carries only the sender's connection, while Simple Voice Chat's
        // microphone event also carries the audio packet itself.
        MicrophonePacket event = new MicrophonePacket(new Connection(new VoicePlayer(player)));
        for (Consumer<Object> l : LISTENERS.getOrDefault(MicrophonePacketEvent.class, List.of())) l.accept(event);
    }

    public static final class MicrophonePacket implements MicrophonePacketEvent {
        private final VoicechatConnection sender;

        MicrophonePacket(VoicechatConnection sender) {
            this.sender = sender;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }
    }

    public static final class Connection implements VoicechatConnection {
        private final de.maxhenkel.voicechat.api.ServerPlayer player;

        Connection(de.maxhenkel.voicechat.api.ServerPlayer player) {
            this.player = player;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            return player;
        }
    }

    public static final class VoicePlayer implements de.maxhenkel.voicechat.api.ServerPlayer {
        private final ServerPlayer player;

        VoicePlayer(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public Object getPlayer() {
            return player;
        }
    }
}
