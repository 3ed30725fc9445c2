// Stand-in for Minecraft's ClientLevel (the game cannot be had here): the client's view of the level it plays in, sharing the entities of the server's level as one JVM does.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.core.BlockPos;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_(), true);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_6188_();
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    /** The server level's entities, with the local player in place of its server-side self. */
    public Iterable<Entity> m_104735_() {
        List<Entity> out = new ArrayList<>();
        Player local = Minecraft.m_91087_().f_91074_;
        for (Entity e : server.getEntityList()) {
            if (local != null && e.m_20148_().equals(local.m_20148_())) out.add(local);
            else out.add(e);
        }
        return out;
    }

    /** Played at the place through the client's SoundManager, as the game does. */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public Entity m_6815_(int id) {
        for (Entity e : m_104735_()) if (e.m_19879_() == id) return e;
        return null;
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_104735_()) {
            T t = test.tryCast(e);
            if (t != null && e.m_20191_().m_82381_(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : m_104735_()) if (e instanceof Player p) out.add(p);
        return out;
    }
}
