// Stand-in for Minecraft's ServerPlayer (the game cannot be had here): a player on the server, with its operator rights from the player list.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** One tick, inside Forge's PlayerTickEvent START and END. */
    @Override
    public void tick() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.tick();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    /** What the server tells the player reaches the client that plays it (this JVM's), as the game's chat packet does; a player with no client keeps it. */
    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        net.minecraft.client.player.LocalPlayer local = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_20148_().equals(m_20148_())) local.m_5661_(message, actionBar);
        else super.m_5661_(message, actionBar);
    }

    /** 4 for an operator, else 0, as the game's permission levels go. */
    public int getPermissionLevel() {
        return f_8924_.m_6846_().m_11303_(m_36316_()) ? 4 : 0;
    }
}
