// Stand-in for Minecraft's ServerLevel (the game cannot be had here): a level of the server, looked up by UUID and ticked by it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.getScoreboard();
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity e : entities.values()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> m_8583_() {
        return getEntityList();
    }

    @Override
    public List<ServerPlayer> players() {
        return m_6907_();
    }

    public List<ServerPlayer> m_6907_() {
        // Builds a fresh list on each call, where Minecraft returns the level's own live player
        // list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
}
