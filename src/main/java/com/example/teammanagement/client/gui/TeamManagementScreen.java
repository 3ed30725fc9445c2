/*
 * Shows the client's synced teams as buttons, the selected team's members as buttons that ask the
 * server to move a member one role on, and a name field with Rename and Refresh requests. The
 * widget builder reads everything from ClientState and records a key of the shown ids, names,
 * members and roles in shownKey. The per-tick and drawing methods compute a fresh key and call
 * m_232761_ when it differs. selectedTeamId and nameBox outlive that rebuild, so the selection and
 * typed text persist, while choosing another team nulls nameBox so that team's name replaces the
 * old text.
 */
package com.example.teammanagement.client.gui;

import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The /teammanagement screen: the synced teams (left), the selected team's members with their roles (right; a click
 * cycles a member's role), a name field with Rename for the selected team, and Refresh. The server decides; the
 * screen rebuilds when the synced teams, names or roles change.
 */
public class TeamManagementScreen extends Screen {
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * 0 means no team is chosen; a stale id whose team vanished falls back to the player's own
     * team or the first one.
     */
    private int selectedTeamId;
    /**
     * Starts as the key of an empty list, so before any sync the per-frame checks see no change.
     */
    private String shownKey = "";
    private EditBox nameBox;

    public TeamManagementScreen() {
        super(Component.m_237113_("Team Management"));
    }

    @Override
    protected void m_7856_() {
        List<S2CSyncTeamState.Team> teams = visibleTeams(ClientState.get());
        shownKey = layoutKey(teams);
        S2CSyncTeamState.Team selected = find(teams, selectedTeamId);
        // keep what was typed while the same team stays selected
        String typed = (selected != null && nameBox != null) ? nameBox.m_94155_() : null;
        // When the old team is gone or none was chosen, typed stays null, so the field shows the
        // fallback team's name instead of text meant for another team.
        if (selected == null) selected = defaultTeam(teams);
        selectedTeamId = selected == null ? 0 : selected.id;

        // Rows start at 24 and are 22 apart, so the third team button sits at 68; the member
        // column uses the same spacing.
        int y = 24;
        for (S2CSyncTeamState.Team t : teams) {
            String label = (t.id == selectedTeamId ? "> " : "") + t.name + " #" + t.id + " (" + t.members.size() + ")";
            m_142416_(Button.m_253074_(Component.m_237113_(label), b -> select(t.id)).m_252987_(10, y, 140, 20).m_253136_());
            y += 22;
        }
        if (selected != null) {
            // selected is reassigned above and so is not effectively final; this copy lets the
            // click lambdas capture the id.
            final int teamId = selected.id;
            y = 24;
            for (S2CSyncTeamState.Member m : sortedMembers(selected)) {
                TeamRole role = parseRole(m.role);
                // The click only sends the request; the label changes when a sync carrying the new
                // role arrives and alters the layout key.
                m_142416_(Button.m_253074_(Component.m_237113_(m.name + " - " + role.name()),
                        b -> NetworkHandler.sendToServer(new C2SChangeRole(m.uuid, teamId, nextRole(role).name())))
                        .m_252987_(160, y, 180, 20).m_253136_());
                y += 22;
            }
        }

        nameBox = new EditBox(f_96547_, 10, f_96544_ - 28, 140, 20, Component.m_237113_("Team name"));
        nameBox.m_94199_(MAX_NAME_LENGTH);
        nameBox.m_94144_(typed != null ? typed : (selected != null ? selected.name : ""));
        nameBox.active = selected != null;
        m_142416_(nameBox);
        m_142416_(Button.m_253074_(Component.m_237113_("Rename"), b -> rename()).m_252987_(160, f_96544_ - 28, 80, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> NetworkHandler.sendToServer(new C2SRequestTeamState()))
                .m_252987_(250, f_96544_ - 28, 80, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        refreshIfChanged();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        refreshIfChanged();
        m_280273_(guiGraphics);
        String title = f_96539_.getString();
        guiGraphics.m_280056_(f_96547_, title, (f_96543_ - f_96547_.m_92895_(title)) / 2, 8, 0xFFFFFF, true);
        S2CSyncTeamState state = ClientState.get();
        // A null state means no sync has arrived yet; a state whose teams are all hidden or have
        // non-positive ids shows "No teams".
        if (state == null) {
            guiGraphics.m_280056_(f_96547_, "Loading team data...", 10, 24, 0xA0A0A0, false);
        } else if (visibleTeams(state).isEmpty()) {
            guiGraphics.m_280056_(f_96547_, "No teams", 10, 24, 0xA0A0A0, false);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // live syncs keep arriving while the screen is open
        return false;
    }

    private void select(int teamId) {
        selectedTeamId = teamId;
        // Nulling the field makes the builder discard the typed text and fill in the new team's
        // name.
        nameBox = null;
        m_232761_();
    }

    private void rename() {
        // Surrounding spaces are trimmed, so "  Blue " is sent as "Blue"; blank text or no
        // selection sends nothing.
        String name = nameBox.m_94155_().trim();
        if (selectedTeamId > 0 && !name.isEmpty()) NetworkHandler.sendToServer(new C2SRenameTeam(selectedTeamId, name));
    }

    private void refreshIfChanged() {
        if (!layoutKey(visibleTeams(ClientState.get())).equals(shownKey)) m_232761_();
    }

    private static List<S2CSyncTeamState.Team> visibleTeams(S2CSyncTeamState state) {
        List<S2CSyncTeamState.Team> out = new ArrayList<>();
        if (state == null) return out;
        for (S2CSyncTeamState.Team t : state.teams) {
            // Teams with an id of zero or below, and teams TeamManager marks hidden, never appear,
            // and they do not enter the layout key either.
            if (t.id > 0 && !TeamManager.shouldHideTeamFromUI(t.id)) out.add(t);
        }
        return out;
    }

    private static S2CSyncTeamState.Team find(List<S2CSyncTeamState.Team> teams, int teamId) {
        for (S2CSyncTeamState.Team t : teams) if (t.id == teamId) return t;
        return null;
    }

    // the local player's team, else the first one
    private S2CSyncTeamState.Team defaultTeam(List<S2CSyncTeamState.Team> teams) {
        if (teams.isEmpty()) return null;
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            for (S2CSyncTeamState.Team t : teams)
                for (S2CSyncTeamState.Member m : t.members)
                    if (m.uuid.equals(f_96541_.f_91074_.m_20148_())) return t;
        }
        return teams.get(0);
    }

    // LEADER, EDGE, MEMBER, DESERTER, then by name
    private static List<S2CSyncTeamState.Member> sortedMembers(S2CSyncTeamState.Team t) {
        List<S2CSyncTeamState.Member> out = new ArrayList<>(t.members);
        // Sorted by TeamRole ordinal, then by name; role strings that are not exact constant names
        // go through parseRole's fallback.
        out.sort(Comparator.comparingInt((S2CSyncTeamState.Member m) -> parseRole(m.role).ordinal()).thenComparing(m -> m.name));
        return out;
    }

    // what the widgets show: team ids and names, members and roles
    private static String layoutKey(List<S2CSyncTeamState.Team> teams) {
        StringBuilder sb = new StringBuilder();
        for (S2CSyncTeamState.Team t : teams) {
            sb.append(t.id).append(':').append(t.name).append('{');
            // Members are sorted first, so a sync that only reorders them yields the same key and
            // no rebuild.
            for (S2CSyncTeamState.Member m : sortedMembers(t)) sb.append(m.uuid).append('=').append(m.name).append('/').append(m.role).append(';');
            sb.append('}');
        }
        return sb.toString();
    }

    private static TeamRole parseRole(String s) {
        if (s == null) return TeamRole.MEMBER;
        try {
            // valueOf needs the exact constant name; any exception falls back to
            // TeamRole.fromString, while null skips both and becomes MEMBER.
            return TeamRole.valueOf(s);
        } catch (Throwable ignored) {
            return TeamRole.fromString(s);
        }
    }

    // MEMBER -> EDGE -> LEADER -> DESERTER -> MEMBER: each step one the server allows (a deserter goes back to MEMBER first)
    private static TeamRole nextRole(TeamRole role) {
        // The switch expression must cover every TeamRole constant, so adding a role fails to
        // compile until it gets a successor here.
        return switch (role) {
            case MEMBER -> TeamRole.EDGE;
            case EDGE -> TeamRole.LEADER;
            case LEADER -> TeamRole.DESERTER;
            case DESERTER -> TeamRole.MEMBER;
        };
    }
}
