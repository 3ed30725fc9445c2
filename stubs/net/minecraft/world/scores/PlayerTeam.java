// Stand-in for Minecraft's PlayerTeam (the game cannot be had here): a scoreboard team with its colour and members.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final String name;
    /**
     * Starts as WHITE in this stub; the game's PlayerTeam starts as RESET.
     */
    private ChatFormatting color = ChatFormatting.WHITE;
    private boolean seeFriendlyInvisibles;
    final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public ChatFormatting m_7414_() {
        return color;
    }

    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    public void m_83362_(boolean see) {
        this.seeFriendlyInvisibles = see;
    }
}
