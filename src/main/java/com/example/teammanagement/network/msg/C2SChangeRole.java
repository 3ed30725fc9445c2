/*
 * Carries a role change from the team screen to the server. The client fills in the member, team
 * id and role name, and handle passes them to TeamManager.changeRole on the server's main thread.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Team screen: change a member's role (op or the team's leader). */
public class C2SChangeRole {
    public final UUID member;
    public final int teamId;
    public final String role;

    public C2SChangeRole(UUID member, int teamId, String role) {
        this.member = member;
        this.teamId = teamId;
        this.role = role;
    }

    public static void encode(C2SChangeRole msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.member);
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.role);
    }

    /**
     * Reads the fields back in the same order encode wrote them. Changing one side alone shifts
     * every later read.
     */
    public static C2SChangeRole decode(FriendlyByteBuf buf) {
        return new C2SChangeRole(buf.m_130259_(), buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SChangeRole msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The handler checks only that a player sent the packet. The role string goes through
        // TeamRole.fromString, and everything else is passed to changeRole unchecked.
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }

        ctx.enqueueWork(() -> TeamManager.changeRole(sender, msg.member, msg.teamId, TeamRole.fromString(msg.role)));
        ctx.setPacketHandled(true);
    }
}
