// Stand-in for Minecraft's Pose (the game cannot be had here): the poses this mod sets and reads.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, CROUCHING, SWIMMING
}
