// Stand-in for Curtain's EntityPlayerMPFake (the mod cannot be had here): a bot player that no person plays.
package dev.dubhe.curtain.features.player.patches;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class EntityPlayerMPFake extends ServerPlayer {
    public EntityPlayerMPFake(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile);
    }
}
