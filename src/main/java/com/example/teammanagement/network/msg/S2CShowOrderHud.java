/*
 * Carries one string from the server to the client. encode and decode move only that text, and the
 * client decides on arrival whether to display it.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.config.TeamConfig;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CShowOrderHud {
  public final String text;

  public S2CShowOrderHud(String text) {
    this.text = text;
  }

  public static void encode(S2CShowOrderHud msg, FriendlyByteBuf buf) {
    buf.m_130070_(msg.text);
  }

  public static S2CShowOrderHud decode(FriendlyByteBuf buf) {
    return new S2CShowOrderHud(buf.m_130277_());
  }

  /**
   * The HUD setting is read only on the receiving side, in handleClient, so the packet is decoded
   * and queued even when display is off.
   */
  public static void handle(S2CShowOrderHud msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleClient(S2CShowOrderHud msg) {
    // order text on the action bar, when the config allows it
    if (!TeamConfig.COMMON.ordersHudEnabled.get()) return;
    // When mc.f_91074_ is null, the text is dropped rather than kept for later.
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(msg.text), true);
  }
}
