// Stand-in for Minecraft's IntegratedServer (the game cannot be had here): single-player's server in the client's JVM, with its host player logged in as an operator and the client joined.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile host;
    private ServerPlayer hostPlayer;

    public IntegratedServer(GameProfile host) {
        this.host = host;
    }

    /** Starts the server, logs the host in (an operator, as cheats are on) and joins the client to the world. */
    @Override
    public void start() {
        super.start();
        hostPlayer = new ServerPlayer(this, m_129783_(), host);
        // Unlike the game, the host is an operator even without cheats.
        m_6846_().op(host);
        m_6846_().placeNewPlayer(hostPlayer);
        Minecraft.m_91087_().joinWorld(hostPlayer);
    }

    @Override
    public void stop() {
        Minecraft.m_91087_().leaveWorld();
        super.stop();
    }

    public ServerPlayer getHostPlayer() {
        return hostPlayer;
    }
}
