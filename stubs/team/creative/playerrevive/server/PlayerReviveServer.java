// Stand-in for PlayerRevive's PlayerReviveServer (the mod cannot be had here): reviving a bleeding player.
package team.creative.playerrevive.server;

import net.minecraft.world.entity.player.Player;
import team.creative.playerrevive.PlayerRevive;

public class PlayerReviveServer {
    /** Ends the player's bleeding; it lives on at the health it has. */
    public static void revive(Player player) {
        if (player.getCapability(PlayerRevive.BLEEDING).orElse(null) instanceof PlayerRevive.Bleeding b) b.timeLeft = 0;
    }
}
