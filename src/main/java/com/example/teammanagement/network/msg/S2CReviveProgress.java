/*
 * Sends revive progress for one target entity to the client as three integers: target id, progress
 * and required. They are written and read in that order. handle queues the update onto the client
 * main thread, which passes it with the current client world time to ClientState.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CReviveProgress {
  public final int targetEntityId;
  public final int progress;
  public final int required;

  public S2CReviveProgress(int targetEntityId, int progress, int required) {
    this.targetEntityId = targetEntityId;
    this.progress = progress;
    this.required = required;
  }

  public static void encode(S2CReviveProgress msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.targetEntityId);
    buf.m_130130_(msg.progress);
    buf.m_130130_(msg.required);
  }

  public static S2CReviveProgress decode(FriendlyByteBuf buf) {
    // Reads must match encode's order exactly; swapping progress and required here would silently
    // invert the values with no format error.
    int id = buf.m_130242_();
    int p = buf.m_130242_();
    int r = buf.m_130242_();
    return new S2CReviveProgress(id, p, r);
  }

  public static void handle(S2CReviveProgress msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleClient(S2CReviveProgress msg) {
    // current client world time, 0 when no level is loaded
    Minecraft mc = Minecraft.m_91087_();
    // The try block means a missing or failing level lookup still delivers the update, with time
    // left at 0.
    long now = 0L;
    try { if (mc != null && mc.f_91073_ != null) now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}
    ClientState.updateReviveProgress(msg, now);
  }
}
