// Stand-in for Ping Wheel's IPlatformNetworkService (the mod cannot be had here): sends its packets to players' clients.
package nx.pingwheel.common.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import nx.pingwheel.common.network.IPacket;

public interface IPlatformNetworkService {
    IPlatformNetworkService INSTANCE = new Delivery();

    void sendToClient(IPacket packet, ServerPlayer player);

    /** Each player's client receives the packets sent to it, in order (there the pings show as markers). */
    final class Delivery implements IPlatformNetworkService {
        public final Map<UUID, List<IPacket>> received = new ConcurrentHashMap<>();

        @Override
        public void sendToClient(IPacket packet, ServerPlayer player) {
            received.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(packet);
        }
    }
}
