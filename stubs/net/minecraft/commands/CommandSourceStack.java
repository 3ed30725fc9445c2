// Stand-in for Minecraft's CommandSourceStack (the game cannot be had here): who runs a command, where, with what permission, and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** The source of a command typed by a player. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.f_8924_, player.m_284548_(), player.m_20182_(), player, player.getPermissionLevel());
    }

    /** The same source run as another entity, at its position (as /execute as ... at ... does). */
    public CommandSourceStack withEntity(Entity entity) {
        // This stub also moves the level and position to the entity's, unlike the game, whose
        // withEntity keeps them and changes only the entity and its name.
        return new CommandSourceStack(server, (ServerLevel) entity.m_9236_(), entity.m_20182_(), entity, permissionLevel);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToOps is ignored in this stub; the game also relays the message to operators when
     * it is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        tell(message.get().getString());
    }

    /**
     * This stub sends plain text, unlike the game, which styles the failure red.
     */
    public void m_81352_(Component message) {
        tell(message.getString());
    }

    private void tell(String text) {
        if (entity instanceof Player p) p.m_5661_(Component.m_237113_(text), false);
        else LogUtils.getLogger().info("[Server] {}", text);
    }
}
