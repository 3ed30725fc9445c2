/*
 * Implements an item that carries a team id and an optional name in its stack tag. Right-clicking
 * a living entity asks TeamManager to assign the entity to that team, or to unassign it while
 * sneaking. The static setTeam writes the tag that getTeamId and getTeamName later read, so a
 * stick must be configured before use. Each outcome is reported to the player as a coloured
 * message.
 */
package com.example.teammanagement.item;

import com.example.teammanagement.team.TeamManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Team Stick: right-click a living entity to assign it to the stick's team.
 * Sneak+right-click to unassign.
 */
public class TeamStickItem extends Item {

    public TeamStickItem(Properties props) {
        super(props.m_41487_(64));
    }

    /**
     * Configure stick by team id.
     */
    public static void setTeam(ItemStack stack, int teamId, @Nullable String teamName) {
        // Only the id is written unconditionally; passing a null name leaves any name stored
        // earlier in place.
        stack.m_41784_().m_128405_("team_id", teamId);
        if (teamName != null) {
            stack.m_41784_().m_128359_("team_name", teamName);
        }
    }

    public static int getTeamId(ItemStack stack) {
        // A stack with no tag reads as id 0, which callers treat as unconfigured.
        return stack.m_41782_() ? stack.m_41783_().m_128451_("team_id") : 0;
    }

    public static String getTeamName(ItemStack stack) {
        // Falls back to a generated label: for example, id 3 with no stored name gives "Team 3".
        return (stack.m_41782_() && stack.m_41783_().m_128441_("team_name"))
                ? stack.m_41783_().m_128461_("team_name")
                : "Team " + getTeamId(stack);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Returns early on one side of this level flag; the ServerPlayer cast below relies on only
        // server players getting past it.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        int teamId = getTeamId(stack);
        // Rejects zero and negative ids before TeamManager is called; an untagged stick reads as
        // zero and is rejected here.
        if (teamId <= 0) {
            player.m_5661_(Component.m_237113_("Team Stick missing team_id").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS;
        }

        boolean sneaking = player.m_6144_();
        ServerPlayer sp = (ServerPlayer) player;

        // Sneak + right-click = UNASSIGN
        if (sneaking) {
            // Unassigning passes only the target, so the stick's own team id plays no part beyond
            // the check above.
            boolean unassigned = TeamManager.unassign(target);
            if (unassigned) {
                player.m_5661_(
                        Component.m_237113_("Unassigned ").m_7220_(target.m_5446_())
                                .m_7220_(Component.m_237113_(" from team"))
                                .m_130940_(ChatFormatting.YELLOW), 
                        true);
            } else {
                player.m_5661_(
                        Component.m_237113_("Entity was not assigned")
                                .m_130940_(ChatFormatting.GRAY), 
                        true);
            }
            return InteractionResult.SUCCESS;
        }

        // Normal click = ASSIGN to team
        String teamName = getTeamName(stack);
        // teamName may be the generated fallback label, which is then passed to TeamManager as the
        // name.
        TeamManager.AssignResult result = TeamManager.assignToTeam(sp, target, teamId, teamName);

        switch (result) {
            case OK -> player.m_5661_(
                    Component.m_237113_("Assigned ").m_7220_(target.m_5446_())
                            .m_7220_(Component.m_237113_(" to " + teamName))
                            .m_130940_(ChatFormatting.GREEN), 
                    true);
            case MOVED_TEAM -> player.m_5661_(
                    Component.m_237113_("Moved ").m_7220_(target.m_5446_())
                            .m_7220_(Component.m_237113_(" to " + teamName))
                            .m_130940_(ChatFormatting.GOLD), 
                    true);
            case TEAM_FULL -> player.m_5661_(
                    Component.m_237113_("Team is full")
                            .m_130940_(ChatFormatting.RED), 
                    true);
            // Any other result from assignToTeam ends up here.
            default -> player.m_5661_(
                    Component.m_237113_("Action failed")
                            .m_130940_(ChatFormatting.RED), 
                    true);
        }
        // Every path returns SUCCESS, so failures are reported only through the messages.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int id = getTeamId(stack);
        // Unconfigured sticks add no tooltip lines.
        if (id > 0) {
            tooltip.add(Component.m_237113_("Team ID: " + id).m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237113_("Team Name: " + getTeamName(stack)).m_130940_(ChatFormatting.GRAY));
        }
    }
}
