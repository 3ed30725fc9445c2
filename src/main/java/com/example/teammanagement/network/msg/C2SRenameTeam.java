/*
 * Sends a team rename from the client. On the server's main thread, handle runs
 * TeamManager.renameTeam for the sending player with the id and name unchanged.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Team screen: rename a team (op only). */
public class C2SRenameTeam {
    public final int teamId;
    public final String name;

    public C2SRenameTeam(int teamId, String name) {
        this.teamId = teamId;
        this.name = name;
    }

    public static void encode(C2SRenameTeam msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.name);
    }

    public static C2SRenameTeam decode(FriendlyByteBuf buf) {
        // Reads the id and then the name, in the same order encode writes them.
        return new C2SRenameTeam(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SRenameTeam msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A packet with no sending player has nobody to act for, so it is marked handled and
        // dropped without queuing any work.
        if (sender == null) { ctx.setPacketHandled(true); return; }

        ctx.enqueueWork(() -> TeamManager.renameTeam(sender, msg.teamId, msg.name));
        ctx.setPacketHandled(true);
    }
}
