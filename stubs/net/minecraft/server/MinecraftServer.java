// Stand-in for Minecraft's MinecraftServer (the game cannot be had here): the overworld, the players, the commands, and ticking them with Forge's tick events.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final List<Runnable> afterTick = new ArrayList<>();
    private int tickCount;

    public MinecraftServer() {
        // Only the overworld is made, so m_129880_ gives null for the nether or the end, unlike
        // Minecraft, which loads all three.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** Starts the server as Forge does: commands registered, starting, levels loaded, started. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        // No ServerAboutToStartEvent is posted, and levels load after ServerStartingEvent, where
        // Minecraft loads them before it.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        for (ServerLevel l : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(l));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void stop() {
        // No ServerStoppingEvent is posted before the saves, unlike Minecraft.
        for (ServerLevel l : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(l));
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** One server tick: ServerTickEvent around each level's tick (LevelTickEvent around its entities), then whatever ticks with the server (the client). */
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (Runnable r : new ArrayList<>(afterTick)) r.run();
    }

    /** Plumbing: something that ticks after each server tick, as the client does in single-player. */
    public void addTickListener(Runnable r) {
        afterTick.add(r);
    }

    public int m_129921_() {
        return tickCount;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }
}
