package com.example.teammanagement;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModLoader;

/** Base of the tests that start where a user starts: the mod loaded by the stand-in loader, a single-player world with one operator player. */
public abstract class LoadedModTest {
    protected final Minecraft mc = Minecraft.m_91087_();
    protected IntegratedServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeEach
    void startWorld() {
        // Every test gets a fresh load and world, torn down in stopWorld.
        ModLoader.loadMods();
        server = new IntegratedServer(profile("Steve"));
        server.start();
        level = server.m_129783_();
        player = server.getHostPlayer();
    }

    @AfterEach
    void stopWorld() {
        server.stop();
    }

    protected static GameProfile profile(String name) {
        // Name-based UUID, so the same name always yields the same player id.
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Another player logs in (no client of its own); op gives it operator rights. */
    protected ServerPlayer join(String name, boolean op, double x, double z) {
        ServerPlayer p = new ServerPlayer(server, level, profile(name));
        p.m_6034_(x, 0, z);
        if (op) server.m_6846_().op(p.m_36316_());
        server.m_6846_().placeNewPlayer(p);
        return p;
    }

    /** Types the line as the given player and answers what that player was told by it. */
    protected String run(ServerPlayer as, String line) {
        // Steve's lines come through his client, other players' through their ServerPlayer. Only
        // lines added by this command are returned, joined with newlines.
        List<Player.Message> seen = as == player ? mc.f_91074_.messages : as.messages;
        int before = seen.size();
        server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(as), line);
        return String.join("\n", seen.subList(before, seen.size()).stream().map(Player.Message::text).toList());
    }

    protected String run(String line) {
        return run(player, line);
    }

    protected <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T e = type.create(level);
        e.m_6034_(x, y, z);
        level.m_7967_(e);
        return e;
    }

    protected void tick(int n) {
        // Server ticks only; no frame is drawn here.
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Steve leads team 1; 100 blocks east stands a mob-led pillager squad of team 3 whose EDGE carries the triangulation tags. Answers its leader. */
    protected Pillager enemySquadWithTaggedEdge() {
        run("/teams set @s 1");
        spawn(EntityType.PILLAGER, 100, 0, 0);
        spawn(EntityType.PILLAGER, 101, 0, 2);
        run("/teams setmob @e[type=pillager] 3");
        // The box spans x 90-110 around the pillagers at 100 and 101. get(0) throws if neither is
        // an EDGE.
        Pillager edge = level.m_6443_(Pillager.class, new AABB(90, -1, -5, 110, 3, 5), p -> TeamManager.getRole(p.m_20148_()) == TeamRole.EDGE).get(0);
        edge.m_20049_("tm_triangulation");
        edge.m_20049_("ArmyXXLQ");
        return (Pillager) TeamManager.getLeaderEntity(3);
    }

    /** Ticks n times and answers how close the two came. */
    protected double closestApproach(Entity a, Entity b, int ticks) {
        // The starting distance counts, so a pair that is already close passes at once.
        double closest = a.m_20270_(b);
        for (int i = 0; i < ticks; i++) {
            tick(1);
            closest = Math.min(closest, a.m_20270_(b));
        }
        return closest;
    }

    /** The last line the host player was shown on the action bar, or null. */
    protected String actionBar() {
        List<Player.Message> m = mc.f_91074_.messages;
        // Scans from newest to oldest, so the latest action-bar line wins.
        for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).actionBar()) return m.get(i).text();
        return null;
    }
}
