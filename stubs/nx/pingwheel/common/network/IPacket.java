// Stand-in for Ping Wheel's IPacket (the mod cannot be had here): a packet of its own channel.
package nx.pingwheel.common.network;

public interface IPacket {
}
