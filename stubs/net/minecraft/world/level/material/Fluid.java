// Stand-in for Minecraft's Fluid (the game cannot be had here).
package net.minecraft.world.level.material;

public class Fluid {
}
