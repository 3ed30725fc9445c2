// Stand-in for Minecraft's BorderStatus (the game cannot be had here).
package net.minecraft.world.level.border;

public enum BorderStatus {
    GROWING, SHRINKING, STATIONARY
}
