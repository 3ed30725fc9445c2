// Stand-in for Minecraft's PlayerList (the game cannot be had here): the players logged in, the operators and the view distance.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs the player in: it joins its level (posting EntityJoinLevelEvent) and the list. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    /** The game's respawn: the dead player comes back as a new ServerPlayer with the same profile, placed in its level; the client's player follows the new one; Forge's PlayerRespawnEvent is posted. */
    public ServerPlayer respawn(ServerPlayer dead) {
        players.remove(dead);
        ServerPlayer player = new ServerPlayer(server, dead.m_284548_(), dead.m_36316_());
        placeNewPlayer(player);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) mc.f_91074_ = new LocalPlayer(mc.f_91073_, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.m_284548_().removeEntity(player);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public int m_11312_() {
        return viewDistance;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
