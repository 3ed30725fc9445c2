// Stand-in for Minecraft's Scoreboard (the game cannot be had here): teams and which entry (player name or entity UUID) is in which.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(name);
        teams.put(name, t);
        return t;
    }

    public PlayerTeam m_83500_(String entry) {
        return teamsByPlayer.get(entry);
    }

    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(entry);
        if (old != null) m_6519_(entry, old);
        teamsByPlayer.put(entry, team);
        team.players.add(entry);
        return true;
    }

    public void m_6519_(String entry, PlayerTeam team) {
        if (teamsByPlayer.get(entry) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        teamsByPlayer.remove(entry);
        team.players.remove(entry);
    }
}
