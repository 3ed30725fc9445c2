// Stand-in for Ping Wheel's PingLocationS2CPacket (the mod cannot be had here): a ping at a position, on an entity, sent to a player's client.
package nx.pingwheel.common.network;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class PingLocationS2CPacket implements IPacket {
    public final String channel;
    public final Vec3 pos;
    public final UUID entity;
    public final int sequence;
    public final int dimension;
    public final UUID author;

    public PingLocationS2CPacket(String channel, Vec3 pos, UUID entity, int sequence, int dimension, UUID author) {
        this.channel = channel;
        this.pos = pos;
        this.entity = entity;
        this.sequence = sequence;
        this.dimension = dimension;
        this.author = author;
    }
}
