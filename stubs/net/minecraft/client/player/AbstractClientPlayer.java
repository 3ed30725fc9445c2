// Stand-in for Minecraft's AbstractClientPlayer (the game cannot be had here): a player as the client draws it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The default skin (no skins are downloaded here). */
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }
}
