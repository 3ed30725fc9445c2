// Stand-in for Minecraft's TooltipFlag (the game cannot be had here): the tooltip detail a player asked for.
package net.minecraft.world.item;

public interface TooltipFlag {
}
