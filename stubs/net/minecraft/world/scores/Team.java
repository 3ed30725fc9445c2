// Stand-in for Minecraft's Team (the game cannot be had here): only the members this mod calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

public abstract class Team {
    public abstract String m_5758_();

    public abstract ChatFormatting m_7414_();
}
