// Stand-in for Minecraft's TooltipFlag (the game cannot be had here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
