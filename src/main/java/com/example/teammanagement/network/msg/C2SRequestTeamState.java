/*
 * Asks the server for a fresh copy of the team state. The packet carries no data, so encode writes
 * nothing and decode only builds a new instance.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks for the full team state; the server answers with it and the teams the sender may command. */
public class C2SRequestTeamState {
    public C2SRequestTeamState() {}

    public static void encode(C2SRequestTeamState msg, FriendlyByteBuf buf) {}

    public static C2SRequestTeamState decode(FriendlyByteBuf buf) {
        return new C2SRequestTeamState();
    }

    public static void handle(C2SRequestTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }

        // Both replies are sent in this order: the full team state first, then the team ids the
        // sender may command. The client's TeamSelector uses that second list to keep or reset its
        // selected team.
        ctx.enqueueWork(() -> {
            NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamState()));
            NetworkHandler.sendTo(sender, new S2CControllableTeams(TeamOrders.getControllableTeams(sender)));
        });
        ctx.setPacketHandled(true);
    }
}
