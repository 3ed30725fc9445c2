/*
 * Sets up the mod's single Forge network channel and offers helpers for sending messages on it.
 * init builds the channel and registers every client-to-server and server-to-client message under
 * numeric ids. After that, server code sends to one player or to everyone, and client code sends
 * to the server. broadcastSync ties team changes to the network: it publishes the shared team
 * state and then a per-player list of commandable teams.
 */
package com.example.teammanagement.network;

import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.C2SReviveDowned;
import com.example.teammanagement.network.msg.S2CControllableTeams;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NetworkHandler {
    private static final String PROTOCOL = "5";
    /**
     * Stays null until init runs, so calling any send helper earlier throws a
     * NullPointerException.
     */
    public static SimpleChannel CHANNEL;

    public static void init() {
        // Both acceptance predicates require the exact string "5", so a client or server reporting
        // any other protocol string is refused at connection.
        CHANNEL = NetworkRegistry.newSimpleChannel(
                ResourceLocation.fromNamespaceAndPath("teammanagement", "main"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals
        );

        // Ids come from registration order and go on the wire, so both sides must register the
        // same messages in the same order. Inserting or reordering a line shifts every later id,
        // which only the PROTOCOL check can catch.
        int id = 0;
        CHANNEL.registerMessage(id++, S2CSyncTeamState.class, S2CSyncTeamState::encode, S2CSyncTeamState::decode, S2CSyncTeamState::handle);
        CHANNEL.registerMessage(id++, C2SRequestTeamState.class, C2SRequestTeamState::encode, C2SRequestTeamState::decode, C2SRequestTeamState::handle);
        CHANNEL.registerMessage(id++, C2SChangeRole.class, C2SChangeRole::encode, C2SChangeRole::decode, C2SChangeRole::handle);
        CHANNEL.registerMessage(id++, S2COpenTeamScreen.class, S2COpenTeamScreen::encode, S2COpenTeamScreen::decode, S2COpenTeamScreen::handle);
        CHANNEL.registerMessage(id++, C2SRenameTeam.class, C2SRenameTeam::encode, C2SRenameTeam::decode, C2SRenameTeam::handle);
        // order packets
        CHANNEL.registerMessage(id++, C2SIssueOrder.class, C2SIssueOrder::encode, C2SIssueOrder::decode, C2SIssueOrder::handle);
        CHANNEL.registerMessage(id++, S2CShowOrderHud.class, S2CShowOrderHud::encode, S2CShowOrderHud::decode, S2CShowOrderHud::handle);

        // lookout packet
        CHANNEL.registerMessage(id++, C2SLookoutOrder.class, C2SLookoutOrder::encode, C2SLookoutOrder::decode, C2SLookoutOrder::handle);

        CHANNEL.registerMessage(id++, S2CControllableTeams.class, S2CControllableTeams::encode, S2CControllableTeams::decode, S2CControllableTeams::handle);

        // revive packets
        CHANNEL.registerMessage(id++, C2SReviveDowned.class, C2SReviveDowned::encode, C2SReviveDowned::decode, C2SReviveDowned::handle);
        CHANNEL.registerMessage(id++, S2CReviveProgress.class, S2CReviveProgress::encode, S2CReviveProgress::decode, S2CReviveProgress::handle);

        // downed-cover position
        CHANNEL.registerMessage(id++, S2CDownedCoverPos.class, S2CDownedCoverPos::encode, S2CDownedCoverPos::decode, S2CDownedCoverPos::handle);
    }

    /**
     * Targets a single connection through the PLAYER distributor; only meaningful on the server
     * side.
     */
    public static void sendTo(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Client-side counterpart used by the C2S messages.
     */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    public static void broadcastToAll(Object msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, for example on a client or before startup, the message is
        // silently dropped.
        if (server == null) return;
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    // Publishes team state to all clients
    public static void broadcastSync(TeamManager.TeamState state) {
        // Every client gets the same state object.
        broadcastToAll(new S2CSyncTeamState(state));
        // Teams, roles and alliances change which teams each player may command (Tab).
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Looked up again because broadcastToAll gives no sign of whether it sent anything.
        if (server == null) return;
        // Each player's list is computed separately by TeamOrders.getControllableTeams, since it
        // depends on that player's team, role and alliances.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sendTo(sp, new S2CControllableTeams(TeamOrders.getControllableTeams(sp)));
        }
    }
}
