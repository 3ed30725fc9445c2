/*
 * Sets a lookout point for a team from coordinates sent by the client, then tells the team through
 * a HUD message. Handling runs on the server thread. The sender must be authorized to command the
 * target team, or must be the leader of their own team. An accepted request first clears the
 * player's existing order, then records the point, time, issuer and issuer's team with
 * LookoutManager.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamTriangulationManager;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class C2SLookoutOrder {
    /**
     * Lookout coordinates exactly as the client sent them, with no range check.
     */
    public final double x, y, z;
    public final int targetTeamId; // 0 = issuer's own team

    public C2SLookoutOrder(double x, double y, double z) { this.x=x; this.y=y; this.z=z; this.targetTeamId = 0; }
    public C2SLookoutOrder(double x, double y, double z, int targetTeamId) { this.x=x; this.y=y; this.z=z; this.targetTeamId = targetTeamId; }

    /**
     * The three doubles are written first and the team int last; decode reads them in the same
     * sequence.
     */
    public static void encode(C2SLookoutOrder msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x); buf.writeDouble(msg.y); buf.writeDouble(msg.z);
        buf.m_130130_(msg.targetTeamId);
    }
    public static C2SLookoutOrder decode(FriendlyByteBuf buf) {
        return new C2SLookoutOrder(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(C2SLookoutOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A packet with no sending player is marked handled without queuing work.
        if (sender == null) { ctx.setPacketHandled(true); return; }

        ctx.enqueueWork(() -> {
            // record as directive signal for triangulation
            try { TeamTriangulationManager.recordDirectiveSignal(sender); } catch (Throwable ignored) {}

            int teamId;
            if (msg.targetTeamId > 0) {
                // allow commanding other teams if the sender is authorized
                if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) return;
                teamId = msg.targetTeamId;
            } else {
                teamId = TeamManager.getTeamId(sender.m_20148_());
                var leader = TeamManager.getLeaderUUID(teamId);
                // A team with no leader UUID rejects everyone, including unteamed senders.
                if (leader == null || !leader.equals(sender.m_20148_())) return; // only leader
            }
            // The timestamp is read through the sender's server reference instead of from the
            // sender's own level.
            long now = sender.f_8924_.m_129783_().m_46467_();
            // record commander team
            int commanderTeamId = TeamManager.getTeamId(sender.m_20148_());
            // clear any attack order and set lookout
            TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
            LookoutManager.set(teamId, new Vec3(msg.x, msg.y, msg.z), now, sender.m_20148_(), commanderTeamId);
            // show HUD
            String text = "Lookout set";
            // The HUD goes only to online players on the target team, not to the commander when
            // commanding another team.
            for (ServerPlayer sp : sender.f_8924_.m_6846_().m_11314_()) {
                if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                    NetworkHandler.sendTo(sp, new S2CShowOrderHud(text));
                }
            }
        });
        // Marked handled right after queuing, whether or not the queued work later rejects the
        // sender.
        ctx.setPacketHandled(true);
    }
}
