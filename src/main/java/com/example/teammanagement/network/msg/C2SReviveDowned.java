/*
 * Each packet names one entity by id and becomes one ReviveManager.handleReviveTick call for the
 * sending player.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.downed.ReviveManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player holding Use on a downed teammate: one revive tick for that entity. */
public class C2SReviveDowned {
    public final int entityId;

    public C2SReviveDowned(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(C2SReviveDowned msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static C2SReviveDowned decode(FriendlyByteBuf buf) {
        return new C2SReviveDowned(buf.m_130242_());
    }

    /**
     * The id comes straight from the client and is not looked up or checked here. handleReviveTick
     * receives it as is.
     */
    public static void handle(C2SReviveDowned msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }

        // Queuing keeps the world access on the server's main thread. The packet is marked handled
        // at once, before that work has run.
        ctx.enqueueWork(() -> ReviveManager.handleReviveTick(sender, msg.entityId));
        ctx.setPacketHandled(true);
    }
}
