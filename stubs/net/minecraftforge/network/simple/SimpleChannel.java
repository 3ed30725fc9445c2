// Stand-in for Forge's SimpleChannel (Forge cannot be had here): each message is encoded, decoded by its id and handled on the other side, in one JVM as in single-player.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Registration<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Registration<M> r = new Registration<>(id, encoder, decoder, handler);
        if (byId.put(id, r) != null) throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
        byClass.put(type, r);
    }

    /** To the given players; only the one this JVM's client plays receives it (the others have no client here). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        for (ServerPlayer p : target.players()) {
            if (p.m_20148_().equals(mc.f_91074_.m_20148_())) deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    /** From this JVM's client to the server, which knows the sender by the client player's UUID. */
    public <M> void sendToServer(M message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || ServerLifecycleHooks.getCurrentServer() == null) return;
        ServerPlayer sender = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(mc.f_91074_.m_20148_());
        if (sender == null) return;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context ctx) {
        Registration<M> r = (Registration<M>) byClass.get(message.getClass());
        if (r == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(r.id);
        r.encoder.accept(message, buf);
        Registration<Object> in = (Registration<Object>) byId.get(buf.m_130242_());
        Object decoded = in.decoder.apply(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        // The handler runs at once on the caller's thread, whereas Forge calls it on its network
        // thread after the bytes cross the connection.
        in.handler.accept(decoded, () -> ctx);
    }
}
