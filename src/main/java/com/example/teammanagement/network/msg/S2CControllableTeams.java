/*
 * Tells a client which team ids its player may command. encode writes a count followed by each id,
 * and on the client handleClient replaces TeamSelector's list.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CControllableTeams {
  public final List<Integer> teamIds;

  public S2CControllableTeams(List<Integer> teamIds) {
    this.teamIds = teamIds;
  }

  public static void encode(S2CControllableTeams msg, FriendlyByteBuf buf) {
    // For teamIds [4, 7] this writes 2, 4, 7. decode reads the count first and then exactly that
    // many ids, so the count must come before the ids.
    buf.m_130130_(msg.teamIds.size());
    for (int id : msg.teamIds) buf.m_130130_(id);
  }

  public static S2CControllableTeams decode(FriendlyByteBuf buf) {
    int n = buf.m_130242_();
    List<Integer> ids = new ArrayList<>();
    for (int i = 0; i < n; i++) ids.add(buf.m_130242_());
    return new S2CControllableTeams(ids);
  }

  public static void handle(S2CControllableTeams msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ctx.enqueueWork(() -> handleClient(msg));
    ctx.setPacketHandled(true);
  }

  @OnlyIn(Dist.CLIENT)
  private static void handleClient(S2CControllableTeams msg) {
    // TeamSelector keeps the selected team when it is still in the new list; otherwise it falls
    // back to the first id.
    TeamSelector.setControllableTeams(msg.teamIds);
  }
}
