// Stand-in for Minecraft's InteractionResult (the game cannot be had here): the results an interaction can have.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
