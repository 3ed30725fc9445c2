// Stand-in for Minecraft's LocalPlayer (the game cannot be had here): the client's own player, following its server-side self.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer self;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.self = null;
    }

    /** Plumbing: the client's copy of the given server player, as single-player logs in (same profile and entity id). */
    public LocalPlayer(ClientLevel level, ServerPlayer self) {
        super(level, self.m_36316_());
        this.self = self;
        follow();
    }

    /** The id the server gave the player, which the client is told at login. */
    @Override
    public int m_19879_() {
        return self != null ? self.m_19879_() : super.m_19879_();
    }

    /** Plumbing: takes its server self's place, look, health and held item, as the server's updates would each tick. */
    public void follow() {
        if (self == null) return;
        m_6034_(self.m_20185_(), self.m_20186_(), self.m_20189_());
        m_146922_(self.m_146908_());
        m_146926_(self.m_146909_());
        m_21153_(self.m_21223_());
        setItemInHand(InteractionHand.MAIN_HAND, self.m_21205_());
    }
}
