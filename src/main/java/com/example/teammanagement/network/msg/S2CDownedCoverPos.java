/*
 * Carries a downed entity's optional cover position from server to client. encode writes the
 * entity id and a presence flag, then the three coordinates only when the flag is set, and decode
 * mirrors that order. handle queues the update onto the client main thread, where it reaches
 * ClientState together with the client world time.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CDownedCoverPos {
  public final int entityId;
  public final boolean hasPos;
  public final double x;
  public final double y;
  public final double z;

  public S2CDownedCoverPos(int entityId, boolean hasPos, double x, double y, double z) {
    this.entityId = entityId;
    this.hasPos = hasPos;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public static void encode(S2CDownedCoverPos msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.entityId);
    buf.writeBoolean(msg.hasPos);
    // The coordinates follow only when hasPos is true, so decode must read the flag before
    // deciding whether three doubles come next; changing one side alone misaligns every later
    // read.
    if (msg.hasPos) {
      buf.writeDouble(msg.x);
      buf.writeDouble(msg.y);
      buf.writeDouble(msg.z);
    }
  }

  public static S2CDownedCoverPos decode(FriendlyByteBuf buf) {
    int id = buf.m_130242_();
    boolean has = buf.readBoolean();
    // Without a position the coordinates default to 0, so readers must check hasPos rather than
    // treat (0,0,0) as a real location.
    if (!has) return new S2CDownedCoverPos(id, false, 0, 0, 0);
    double x = buf.readDouble();
    double y = buf.readDouble();
    double z = buf.readDouble();
    return new S2CDownedCoverPos(id, true, x, y, z);
  }

  public static void handle(S2CDownedCoverPos msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleClient(S2CDownedCoverPos msg) {
    // current client world time, 0 when no level is loaded
    Minecraft mc = Minecraft.m_91087_();
    long now = 0L;
    try { if (mc != null && mc.f_91073_ != null) now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}
    ClientState.updateDownedCoverPos(msg, now);
  }
}
