/*
 * Lets the server make a client open the team screen. The packet carries no data, and on arrival
 * the client asks for fresh state and then shows TeamManagementScreen.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.gui.TeamManagementScreen;
import com.example.teammanagement.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenTeamScreen {
  public S2COpenTeamScreen() {
  }

  public static void encode(S2COpenTeamScreen msg, FriendlyByteBuf buf) {
  }

  public static S2COpenTeamScreen decode(FriendlyByteBuf buf) {
    return new S2COpenTeamScreen();
  }

  /**
   * Packets going to the client have no sending player, so unlike the C2S handlers there is no
   * sender check. The work is simply queued.
   */
  public static void handle(S2COpenTeamScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleClient(S2COpenTeamScreen msg) {
    // ask for fresh state first; the screen rebuilds itself when the reply arrives
    NetworkHandler.sendToServer(new C2SRequestTeamState());
    Minecraft mc = Minecraft.m_91087_();
    // A team screen that is already open is kept rather than replaced, so a repeated open packet
    // does not throw away what that screen holds.
    if (!(mc.f_91080_ instanceof TeamManagementScreen)) mc.m_91152_(new TeamManagementScreen());
  }
}
