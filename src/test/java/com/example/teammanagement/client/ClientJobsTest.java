/*
 * Client-side tests that drive keybinds, commands and screens, then render a frame and read back
 * the texts and rectangles it drew. They cover the team HUD, the overhead-info cycle, ally and
 * long-distance markers, downed-cover markers, culling, team cycling, the management screen and
 * the shield bar. Overlay settings are set back after each test. Some tests stop the integrated
 * server and start a new one to check that client state is cleared and requested again.
 */
package com.example.teammanagement.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.teammanagement.LoadedModTest;
import com.example.teammanagement.client.gui.TeamManagementScreen;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;

/** The client's jobs (F1-F7, A16-A17, C1), read back from rendered frames; Steve stands at the origin looking south (+z). */
class ClientJobsTest extends LoadedModTest {
    /**
     * The text colour of ally marker names; markers() keeps only texts drawn in it.
     */
    private static final int MARKER = 0xFF00FF00;

    /**
     * The overlay settings are shared config, so each test's changes are set back here to keep
     * later tests independent.
     */
    @AfterEach
    void restoreConfig() {
        TeamConfig.COMMON.overlayInfoEnabled.set(false);
        TeamConfig.COMMON.teamInfoOverlayRange.set(32.0);
    }

    private void press(KeyMapping key) {
        key.setDown(true);
        tick(1);
        key.setDown(false);
    }

    /** O until the overlay is off (mode 2), then on round the cycle to mode 0 (info panel) or 1 (markers). */
    private void overlayMode(int mode) {
        while (TeamInfoOverlay.isOverlayEnabled()) press(Keybinds.TOGGLE_OVERHEAD_INFO);
        // Once the while loop has stopped at off, mode 2 needs no presses, mode 0 needs one and
        // mode 1 two, because this loop runs mode + 1 times.
        for (int i = 0; i <= mode && mode < 2; i++) press(Keybinds.TOGGLE_OVERHEAD_INFO);
    }

    private List<String> frame() {
        return mc.renderFrame().texts.stream().map(GuiGraphics.Text::text).toList();
    }

    /** Names the ally markers carry this frame (drawn in the marker colour). */
    private List<String> markers() {
        return mc.renderFrame().texts.stream().filter(t -> t.color() == MARKER && !t.text().equals("\u25bc") && !t.text().endsWith("%")).map(GuiGraphics.Text::text).toList();
    }

    private Pillager[] squad() {
        run("/teams set @s 1");
        // Two pillagers about 6 and 7 blocks south of the player join team 1; the 20 ticks let
        // roles and state reach the client.
        Pillager[] p = {spawn(EntityType.PILLAGER, -1, 0, 6), spawn(EntityType.PILLAGER, 1, 0, 7)};
        run("/teams setmob @e[type=pillager] 1");
        tick(20);
        return p;
    }

    private AbstractWidget widget(String label) {
        // Returns null when no widget on the current screen has this label.
        return mc.f_91080_.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
    }

    private void click(String label) {
        AbstractWidget w = widget(label);
        // Clicks one pixel inside the widget's top-left corner with button 0.
        mc.f_91080_.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
    }

    @Test
    void hudPanelShowsTheTeamAndHTogglesIt() {
        squad();
        List<String> hud = frame();
        // The count 3 is the player plus the two pillagers.
        int header = hud.indexOf("Team 1 [3/32]");
        assertTrue(header >= 0, hud.toString());
        // leader first (crown), then the edge (eye), then the member; each with its task
        assertEquals(List.of("\u265B", "Steve"), hud.subList(header + 1, header + 3));
        assertEquals(List.of("\uD80C\uDC80", "Pillager"), hud.subList(header + 5, header + 7));
        // The member's name sits at header + 10, after the leader's entries from header + 1 and
        // the edge's from header + 5; each of the three rows also shows its task, hence three
        // March texts.
        assertEquals("Pillager", hud.get(header + 10));
        assertEquals(3, hud.stream().filter("March"::equals).count());

        press(Keybinds.TOGGLE_TEAM_HUD);
        assertFalse(frame().contains("Team 1 [3/32]"));
        press(Keybinds.TOGGLE_TEAM_HUD);
        assertTrue(frame().contains("Team 1 [3/32]"));
    }

    @Test
    void oCyclesInfoPanelMarkersAndOffAndMarkersSkipFarAndSecretEnemies() {
        TeamConfig.COMMON.overlayInfoEnabled.set(true);
        squad();
        // The husk on team 1 sits 40 blocks away, past the 32 range, so it gets no marker; the
        // zombie on team 2 becomes an ally through invite_team and keeps a marker only until the
        // player's /betray.
        spawn(EntityType.HUSK, 0, 0, 40);
        run("/teams setmob @e[type=husk] 1");
        spawn(EntityType.ZOMBIE, 0, 0, 9);
        run("/teams setmob @e[type=zombie] 2");
        run("/alliance invite_team 2");

        overlayMode(0);
        List<String> info = frame();
        assertTrue(info.containsAll(List.of("\u00a7eEDGE", "\u00a7eMEMBER", "\u00a7eLEADER", "\u00a77MARCH", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0")), info.toString());
        press(Keybinds.TOGGLE_OVERHEAD_INFO);
        assertEquals(List.of("Pillager", "Pillager", "Zombie"), markers().stream().sorted().toList());
        assertFalse(frame().contains("\u00a7eEDGE"));
        run("/betray");
        assertEquals(List.of("Pillager", "Pillager"), markers());
        press(Keybinds.TOGGLE_OVERHEAD_INFO);
        // The third press reaches off, so no marker glyph is drawn.
        assertFalse(frame().contains("\u25bc"));
    }

    @Test
    void teammateBeyondRenderDistanceGetsALongDistanceMarker() {
        // The range is raised to 512 so a teammate 300 blocks straight ahead still gets a marker,
        // drawn as the long-distance glyph.
        TeamConfig.COMMON.teamInfoOverlayRange.set(512.0);
        run("/teams set @s 1");
        spawn(EntityType.PILLAGER, 0, 0, 300);
        run("/teams setmob @e[type=pillager] 1");
        overlayMode(1);
        tick(3);
        GuiGraphics.Text glyph = mc.renderFrame().texts.stream().filter(t -> t.text().equals("\u25bc")).findFirst().orElseThrow();
        // The glyph's x must be within 10 of 427 / 2, which fits a teammate that lies straight
        // ahead.
        assertEquals(427 / 2.0, glyph.x(), 10.0);
        assertEquals(List.of("Pillager"), markers());
    }

    @Test
    void downedMemberShowsItsCoverMarkerDownAndCrawls() {
        Pillager p = squad()[0];
        run("/damage @e[type=pillager,limit=1,sort=nearest] 100");
        overlayMode(1);
        // The cover position is sent straight to the player through NetworkHandler, and its z of
        // 12 matches the 12m text expected below.
        NetworkHandler.sendTo(player, new S2CDownedCoverPos(p.m_19879_(), true, 0, 0, 12));
        // Even with its pose set to STANDING, the downed pillager must be back in SWIMMING once a
        // frame is rendered.
        p.m_20124_(Pose.STANDING);
        List<String> seen = frame();
        assertEquals(Pose.SWIMMING, p.m_20089_());
        assertTrue(seen.containsAll(List.of("\u25c7", "12m", "DOWN")), seen.toString());
        // The cover marker must also show in the info-panel mode.
        overlayMode(0);
        assertTrue(frame().contains("\u25c7"));
    }

    @Test
    void loggingInAsksForAndReceivesTheTeamStateOfTheNewWorld() {
        squad();
        tick(30);
        assertTrue(frame().contains("Team 1 [3/32]"));
        server.stop();
        // Stopping the server clears the client state, and a new server brings it back before the
        // new team count of 1 is shown.
        assertNull(ClientState.get());
        server = new IntegratedServer(profile("Steve"));
        server.start();
        assertNotNull(ClientState.get());
        run("/teams set @s 1");
        assertTrue(frame().contains("Team 1 [1/32]"));
    }

    @Test
    void holdingUseRevivesInANewWorldWhoseTimeIsBehindTheLastOne() {
        // Ticking 100 first leaves the first world's time ahead of the new world's.
        tick(100);
        Pillager first = squad()[0];
        run("/damage @e[type=pillager,limit=1,sort=nearest] 50");
        // A use press aimed at the downed pillager in the first world comes before the restart.
        mc.f_91077_ = new EntityHitResult(first);
        press(mc.f_91066_.f_92095_);
        server.stop();
        server = new IntegratedServer(profile("Steve"));
        server.start();
        level = server.m_129783_();
        player = server.getHostPlayer();
        run("/teams set @s 1");
        Pillager mate = spawn(EntityType.PILLAGER, 0, 0, 1.5);
        run("/teams setmob @e[type=pillager] 1");
        run("/damage @e[type=pillager,limit=1] 50");
        mc.f_91077_ = new EntityHitResult(mate);
        // Holding use for 10 ticks on the downed teammate 1.5 blocks away must bring up the
        // reviving text in the new world.
        mc.f_91066_.f_92095_.setDown(true);
        tick(10);
        mc.f_91066_.f_92095_.setDown(false);
        assertTrue(String.valueOf(actionBar()).startsWith("Reviving Pillager"), actionBar());
    }

    @Test
    void alliesStayUnculledBehindAWallWhileMarkersShow() {
        Pillager[] squad = squad();
        Pillager ally = squad[1];
        Monster stranger = spawn(EntityType.ZOMBIE, 0, 0, 8);
        for (net.minecraft.world.entity.Mob m : List.of(squad[0], ally, stranger)) m.setNoAi(true); // culling alone is tested: they stay put
        // A wall 7 blocks wide and 3 high at z=5 hides all three mobs from the player.
        for (int x = -3; x <= 3; x++) for (int y = 0; y < 3; y++) level.setBlockAndUpdate(new BlockPos(x, y, 5), Blocks.STONE.defaultBlockState());
        overlayMode(2);
        tick(21);
        mc.renderFrame();
        // With markers off the ally is culled like any hidden mob; with markers on it stays
        // unculled while the zombie, which is on no team, stays culled.
        assertTrue(ally.isCulled());
        overlayMode(1);
        assertEquals(List.of("Pillager", "Pillager"), markers());
        assertFalse(ally.isCulled());
        assertTrue(stranger.isCulled());
    }

    @Test
    void tabCyclesTheCommandedTeamOnTheActionBar() {
        run("/teams set @s 1");
        spawn(EntityType.ZOMBIE, 0, 0, 6);
        run("/teams setmob @e[type=zombie] 3");
        // Team 3 is led by a mob, so invite_team allies it at once; TAB then steps through the
        // commanded teams, shown as index over count.
        run("/alliance invite_team 3");
        press(Keybinds.CYCLE_TEAM);
        assertEquals("Commanding Team 3 (2/2)", actionBar());
        assertTrue(frame().contains("Team 3 [1/32] [TAB]"));
        press(Keybinds.CYCLE_TEAM);
        assertEquals("Commanding Team 1 (1/2)", actionBar());
    }

    @Test
    void screenListsTeamsRenamesAndChangesRolesButNotForANonLeader() {
        squad();
        overlayMode(1);
        run("/teammanagement");
        assertInstanceOf(TeamManagementScreen.class, mc.f_91080_);
        // While the screen is open no long-distance glyph is drawn.
        assertFalse(frame().contains("\u25bc"));
        ((EditBox) widget("Team name")).m_94144_("Red");
        click("Rename");
        click("Pillager - MEMBER");
        tick(1);
        // After the rename and a click on the member's row, the team list shows the new name with
        // its id and size, and the old member label is gone because its role changed.
        assertNotNull(widget("> Red #1 (3)"));
        assertNull(widget("Pillager - MEMBER"));

        ServerPlayer alex = join("Alex", false, 2, 0);
        mc.leaveWorld();
        mc.joinWorld(alex);
        run(alex, "/teammanagement");
        // A second player who does not lead the team clicks the leader's row, and the label must
        // stay the same.
        click("Steve - LEADER");
        tick(1);
        assertNotNull(widget("Steve - LEADER"));
    }

    @Test
    void shieldBarShowsAMembersShield() {
        squad()[0].setShield(5, 25);
        // After the first pillager gets setShield(5, 25), some rectangle in colour 0xFF2196F3
        // exactly 4 wide must be drawn.
        assertTrue(mc.renderFrame().rects.stream().anyMatch(r -> r.colorFrom() == 0xFF2196F3 && r.x2() - r.x1() == 4));
    }
}
