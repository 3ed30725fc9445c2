package com.example.teammanagement.client;

import java.util.Collections;
import java.util.List;

/** Teams the local player may command (from S2CControllableTeams) and the one the order keys target; Tab cycles it. */
public final class TeamSelector {
    private static List<Integer> teams = Collections.emptyList();
    private static int index;

    // Keeps the selected team when it is still in the new list, otherwise selects the first (own team).
    public static synchronized void setControllableTeams(List<Integer> teamIds) {
        int selected = getSelectedTeamId();
        teams = teamIds == null ? Collections.emptyList() : List.copyOf(teamIds);
        index = Math.max(0, teams.indexOf(selected));
    }

    public static synchronized void cycleNext() {
        if (teams.size() > 1) index = (index + 1) % teams.size();
    }

    public static synchronized int getTeamCount() {
        return teams.size();
    }

    public static synchronized int getCurrentIndex() {
        return index;
    }

    // 0 when nothing arrived yet: the server reads 0 as "own team".
    public static synchronized int getSelectedTeamId() {
        return teams.isEmpty() ? 0 : teams.get(index);
    }

    public static synchronized void reset() {
        teams = Collections.emptyList();
        index = 0;
    }

    private TeamSelector() {}
}
