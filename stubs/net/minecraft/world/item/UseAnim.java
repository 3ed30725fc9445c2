// Stand-in for Minecraft's UseAnim (the game cannot be had here).
package net.minecraft.world.item;

public enum UseAnim {
    NONE, BOW, CROSSBOW
}
