/*
 * Registers the mod's chat commands on a Brigadier dispatcher. They cover reviving downed mobs,
 * handing out numbered team sticks, opening the team screen over the network, printing pathfinding
 * and performance stats, running alliance invites, accepts, leaves, info and betrayal, and team
 * administration. Each executes lambda reads its arguments from the context and hands the state
 * change to TeamManager, AllianceManager or DownedManager. It then reports text back to the
 * command source and returns a positive result on success or 0 on failure. Both revive branches
 * share the one private helper, tmReviveEntity. Subcommands carry their own requires gate, so a
 * root open with argument 0 can still hold children that need argument 2.
 */
package com.example.teammanagement.command;

import com.example.teammanagement.ai.PFStats;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.perf.PerfDebug;
import com.example.teammanagement.registry.ModItems;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Static holder for command registration; the private constructor keeps it from being
 * instantiated.
 */
public final class TeamCommands {
    private TeamCommands() {}

    /**
     * Builds eight root literals in sequence: tmrevive, teamassign, teammanagement, alliance,
     * betray, betray_detected, teams and tmteam. Arguments such as the teamassign upper bound are
     * evaluated here, at registration time, so values read from config are fixed into the command
     * tree until it is registered again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /tmrevive [targets]
        // If no targets are given, it will attempt to revive the nearest downed entity within 16 blocks of the executor.
        dispatcher.register(Commands.m_82127_("tmrevive")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    // No-argument branch: the executor entity is the centre of the search, so it
                    // only works when the source has an entity.
                    CommandSourceStack src = ctx.getSource();
                    // The executor may be absent, for example when the source has no entity; that
                    // case falls through to the error in the final else branch.
                    Entity self = src.m_81373_();
                    if (self instanceof LivingEntity le) {
                        // find nearest downed entity within 16 blocks
                        LivingEntity best = null;
                        // Squared distances are compared, so no square root is needed. Starting at
                        // Double.MAX_VALUE lets the first qualifying candidate always win the
                        // first comparison.
                        double bestD2 = Double.MAX_VALUE;
                        // The executor's level supplies the entity query; a null level stops the
                        // search with a failure result of 0.
                        var level = le.m_9236_();
                        if (level == null) {
                            src.m_81352_(Component.m_237113_("No level"));
                            return 0;
                        }
                        // bounding box search then filter manually
                        double r = 16.0;
                        // The search box is derived from the executor's own bounding box with r.
                        // Candidates are then narrowed by the eligibility and downed checks, not
                        // by a separate distance cutoff.
                        AABB box = le.m_20191_().m_82400_(r);
                        // The executor can appear in this list too. If it is itself eligible and
                        // downed, its squared distance of 0 makes it the pick.
                        List<LivingEntity> cands = level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
                        for (LivingEntity cand : cands) {
                            // Eligibility is checked before downed state, so entities outside the
                            // mod's scope are skipped even if something marks them downed.
                            if (!DownedManager.isEligible(cand)) continue;
                            if (!DownedManager.isDowned(cand)) continue;
                            double d2 = le.m_20280_(cand);
                            // The comparison is strict, so on equal distances the candidate found
                            // first in list order is kept.
                            if (d2 < bestD2) { bestD2 = d2; best = cand; }
                        }
                        if (best == null) {
                            src.m_81352_(Component.m_237113_("No downed mob found nearby"));
                            return 0;
                        }
                        // tmReviveEntity returns false only when clearing the downed state throws;
                        // partial healing failures still count as success.
                        boolean ok = tmReviveEntity(best);
                        if (ok) {
                            // best is reassigned in the loop and so is not effectively final; its
                            // display name is copied into a final local so the deferred feedback
                            // lambda can capture it.
                            final Component revivedName = best.m_5446_();
                            // The feedback text is built lazily by the supplier; the boolean
                            // argument is passed as true here, as on the other state-changing
                            // commands.
                            src.m_288197_(() -> Component.m_237113_("Revived ").m_7220_(revivedName), true);
                            return 1;
                        } else {
                            src.m_81352_(Component.m_237113_("Revive failed"));
                            return 0;
                        }
                    } else {
                        src.m_81352_(Component.m_237113_("No executor entity; use /tmrevive <targets>"));
                        return 0;
                    }
                })
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Explicit-target branch: every selected entity is examined, and no
                            // distance limit applies.
                            var targets = EntityArgument.m_91461_(ctx, "targets");
                            int count = 0;
                            for (Entity e : targets) {
                                if (e instanceof LivingEntity le) {
                                    // This uses the same eligible-and-downed filter as the nearest
                                    // search, so non-living or standing targets are silently
                                    // ignored rather than reported.
                                    if (DownedManager.isEligible(le) && DownedManager.isDowned(le)) {
                                        if (tmReviveEntity(le)) count++;
                                    }
                                }
                            }
                            // count is mutated in the loop, so a final copy is needed for the
                            // lambda.
                            int fCount = count;
                            if (fCount > 0) {
                                src.m_288197_(() -> Component.m_237113_("Revived " + fCount + " mobs"), true);
                                // Unlike most branches, this returns the number revived as the
                                // command result. For example, three revived mobs give 3, while
                                // none gives 0 with an error message.
                                return fCount;
                            } else {
                                src.m_81352_(Component.m_237113_("No downed mobs revived"));
                                return 0;
                            }
                        })));
        // /teamassign <num>
        dispatcher.register(Commands.m_82127_("teamassign")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("num", IntegerArgumentType.integer(1, TeamConfig.COMMON.maxTeamsPerCommand.get()))
                        .executes(ctx -> {
                            int num = IntegerArgumentType.getInteger(ctx, "num");
                            CommandSourceStack src = ctx.getSource();
                            // m_81375_ yields a ServerPlayer, so this branch is bound to a player
                            // source.
                            ServerPlayer player = src.m_81375_();
                            // Sticks are numbered from 1 up to num inclusive. num = 3 gives sticks
                            // for Team 1, Team 2 and Team 3, each tagged through
                            // TeamStickItem.setTeam before delivery.
                            for (int i=1; i<=num; i++) {
                                ItemStack stick = new ItemStack(ModItems.TEAM_STICK.get());
                                TeamStickItem.setTeam(stick, i, "Team " + i);
                                // When m_36356_ reports false for a stick, the same stack is
                                // handed to m_36176_ instead, so each of the num sticks goes
                                // through one of the two calls.
                                if (!player.m_36356_(stick)) {
                                    player.m_36176_(stick, false);
                                }
                            }
                            src.m_288197_(() -> Component.m_237113_("Gave " + num + " Team Sticks"), true);
                            // Returns 1 whatever num was, not the number of sticks.
                            return 1;
                        })));

        // /teammanagement -> open the TeamScreen (client will open when it receives packet)
        dispatcher.register(Commands.m_82127_("teammanagement")
                .requires(src -> src.m_6761_(0))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer player = src.m_81375_();
                    // Only the packet is sent from the server; no team data is attached in this
                    // call.
                    NetworkHandler.sendTo(player, new S2COpenTeamScreen());
                    return 1;
                })
                .then(Commands.m_82127_("pfstats")
                        .executes(ctx -> {
                            // snapshotAndReset is the only PFStats call here, and both pfstats and
                            // perfstats use it.
                            String msg = PFStats.snapshotAndReset();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                            return 1;
                        })
                )
        // Quantified perf stats (if any) followed by PFStats
        .then(Commands.m_82127_("perfstats")
            .executes(ctx -> {
                String q = PerfDebug.getQuantifiedStatsLine();
                // A null or empty quantified line is skipped, so only the PFStats message is sent
                // in that case.
                if (q != null && !q.isEmpty()) {
                ctx.getSource().m_288197_(() -> Component.m_237113_(q), false);
                }
                String msg = PFStats.snapshotAndReset();
                ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                return 1;
            })
        )
        );

        // /alliance ...
        dispatcher.register(Commands.m_82127_("alliance")
                .requires(src -> src.m_6761_(0))
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("leader", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    // Alliance subcommands all act as the executing player, so
                                    // each needs a player source.
                                    CommandSourceStack src = ctx.getSource();
                                    ServerPlayer actor = src.m_81375_();
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "leader");
                                    // Whether an invite is allowed is decided entirely inside
                                    // AllianceManager.invite; this branch only maps its boolean to
                                    // a message and a result of 1 or 0.
                                    boolean ok = AllianceManager.invite(actor, target);
                                    if (ok) {
                                        src.m_288197_(() -> Component.m_237113_("Invited ")
                                                .m_7220_(target.m_5446_())
                                                .m_7220_(Component.m_237113_(" to form an alliance")), true);
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("Invite failed (check leader status and teams)"));
                                        return 0;
                                    }
                                })))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("leader", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    ServerPlayer actor = src.m_81375_();
                                    ServerPlayer inviter = EntityArgument.m_91474_(ctx, "leader");
                                    // actor is the accepting player and inviter is the named
                                    // leader; the argument order to accept matters.
                                    boolean ok = AllianceManager.accept(actor, inviter);
                                    if (ok) {
                                        src.m_288197_(() -> Component.m_237113_("Alliance accepted with ")
                                                .m_7220_(inviter.m_5446_()), true);
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("Accept failed (check invite and prestige)"));
                                        return 0;
                                    }
                                })))
                        .then(Commands.m_82127_("invite_team")
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            CommandSourceStack src = ctx.getSource();
                                            ServerPlayer actor = src.m_81375_();
                                            int targetTeam = IntegerArgumentType.getInteger(ctx, "teamId");
                                            // This targets a team by id rather than a leader
                                            // entity, so the other team's leader need not be
                                            // online or selectable.
                                            boolean ok = AllianceManager.inviteTeamId(actor, targetTeam);
                                            if (ok) {
                                                // Check if immediately accepted
                                                int myTeam = TeamManager.getTeamId(actor.m_20148_());
                                                boolean allied = AllianceManager.isAllied(myTeam, targetTeam);
                                                if (allied) {
                                                    src.m_288197_(() -> Component.m_237113_("Alliance formed with Team " + targetTeam + " (auto-accepted)"), true);
                                                } else {
                                                    src.m_288197_(() -> Component.m_237113_("Invite sent to Team " + targetTeam), true);
                                                }
                                                return 1;
                                            } else {
                                                src.m_81352_(Component.m_237113_("Invite failed (check leader status, teams, or prestige)"));
                                                return 0;
                                            }
                                        })))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer actor = src.m_81375_();
                            // The return value of leave alone decides between the success and
                            // failure text.
                            boolean ok = AllianceManager.leave(actor);
                            if (ok) {
                                src.m_288197_(() -> Component.m_237113_("Left alliance"), true);
                                return 1;
                            } else {
                                src.m_81352_(Component.m_237113_("Leave failed (not in alliance or not leader)"));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("info")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer actor = src.m_81375_();
                            // teamId is looked up by the player's UUID; prestige is read before
                            // the team check so it can be shown in every branch.
                            int teamId = TeamManager.getTeamId(actor.m_20148_());
                            int prestige = AllianceManager.getPrestige(actor);
                            
                            // Any team id of 0 or below is treated as not being in a team.
                            if (teamId <= 0) {
                                src.m_288197_(() -> Component.m_237113_("Not in a team. Prestige: " + prestige), false);
                                return 1;
                            }
                            
                            // An empty member set for the team is reported as no alliance;
                            // otherwise a count line is followed by one line per member team.
                            Set<Integer> members = AllianceManager.getAllianceMembers(teamId);
                            if (members.isEmpty()) {
                                src.m_288197_(() -> Component.m_237113_("Not in any alliance. Prestige: " + prestige), false);
                                return 1;
                            }
                            
                            // The count is the size of the set returned for the actor's team,
                            // shown before the per-team lines.
                            int count = members.size();
                            src.m_288197_(() -> Component.m_237113_("Alliance members: " + count + ", Your prestige: " + prestige), false);
                            
                            // List member teams and leaders
                            for (Integer memberTeamId : members) {
                                // The leader entity can be null, for example when no leader is
                                // resolved, so the name falls back to "(unknown)" rather than
                                // failing the command.
                                LivingEntity leaderEnt = TeamManager.getLeaderEntity(memberTeamId);
                                String leaderName = leaderEnt == null ? "(unknown)" : leaderEnt.m_7755_().getString();
                                // line is a fresh final local on each iteration, so each deferred
                                // message captures its own text.
                                String line = " - Team " + memberTeamId + ": " + leaderName;
                                src.m_288197_(() -> Component.m_237113_(line), false);
                            }
                            
                            return 1;
                        })));

        // /betray  (self leave alliance)
        dispatcher.register(Commands.m_82127_("betray")
                .requires(src -> src.m_6761_(0))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer actor = src.m_81375_();
                    // AllianceManager.betray alone decides whether the player may leave in this
                    // way; the message here differs from /alliance leave.
                    boolean ok = AllianceManager.betray(actor);
                    if (ok) {
                        src.m_288197_(() -> Component.m_237113_("You have secretly left the alliance"), true);
                        return 1;
                    } else {
                        src.m_81352_(Component.m_237113_("Betray failed (not in alliance or not leader)"));
                        return 0;
                    }
                }));

        // /betray_detected <leader>
        dispatcher.register(Commands.m_82127_("betray_detected")
                .requires(src -> src.m_6761_(0))
                .then(Commands.m_82129_("leader", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer actor = src.m_81375_();
                            ServerPlayer suspected = EntityArgument.m_91474_(ctx, "leader");
                            // actor reports and suspected is the accused leader; the outcome and
                            // any prestige effect are decided inside betrayDetected.
                            boolean ok = AllianceManager.betrayDetected(actor, suspected);
                            if (ok) {
                                src.m_288197_(() -> Component.m_237113_("Betrayal check processed for ")
                                        .m_7220_(suspected.m_5446_()), true);
                                return 1;
                            } else {
                                src.m_81352_(Component.m_237113_("Betrayal check failed (check leader status and prestige)"));
                                return 0;
                            }
                        })));

        // Group management commands under /teams: leave, kick, set, role and admin tools
        dispatcher.register(Commands.m_82127_("teams")
                .requires(src -> src.m_6761_(0))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Any living executor may leave, not only players; a non-living source
                            // gets the error branch.
                            Entity ent = src.m_81373_();
                            if (ent instanceof LivingEntity le) {
                                // leaveTeam returning false is reported as not being in a team.
                                boolean ok = TeamManager.leaveTeam(le);
                                if (ok) {
                                    src.m_288197_(() -> Component.m_237113_("Left team"), true);
                                    return 1;
                                } else {
                                    src.m_81352_(Component.m_237113_("Leave failed (not in a team)"));
                                    return 0;
                                }
                            } else {
                                src.m_81352_(Component.m_237113_("Only living entities can leave a team"));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("kick")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    var targets = EntityArgument.m_91461_(ctx, "targets");
                                    int count = 0;
                                    // Non-living selections are skipped without counting, and
                                    // entities not in a team fail leaveTeam, so count is only
                                    // those actually removed.
                                    for (Entity e : targets) {
                                        if (e instanceof LivingEntity le) {
                                            if (TeamManager.leaveTeam(le)) count++;
                                        }
                                    }
                                    int fCount = count;
                                    if (fCount > 0) {
                                        src.m_288197_(() -> Component.m_237113_("Removed " + fCount + " entities from their teams"), true);
                                        // Returns 1 on any removal rather than the count, unlike
                                        // the tmrevive targets branch.
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("No entities were removed (not in team or invalid targets)"));
                                        return 0;
                                    }
                                })))
                .then(Commands.m_82127_("set")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            CommandSourceStack src = ctx.getSource();
                                            ServerPlayer actor = src.m_81375_();
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                            // Without the optional name argument, null is passed
                                            // as the team name.
                                            var res = TeamManager.assignToTeam(actor, target, teamId, null);
                                            // Only INVALID and TEAM_FULL count as failure; any
                                            // other AssignResult value is treated as success.
                                            if (res == TeamManager.AssignResult.INVALID || res == TeamManager.AssignResult.TEAM_FULL) { src.m_81352_(Component.m_237113_("Failed to assign (team full or invalid team)")); return 0; }
                                            src.m_288197_(() -> Component.m_237113_("Assigned ").m_7220_(target.m_5446_()).m_7220_(Component.m_237113_(" to Team " + teamId + " (Team " + teamId + ")")), true);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("teamName", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    ServerPlayer actor = src.m_81375_();
                                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                                    String teamName = StringArgumentType.getString(ctx, "teamName");
                                                    var res = TeamManager.assignToTeam(actor, target, teamId, teamName);
                                                    if (res == TeamManager.AssignResult.INVALID || res == TeamManager.AssignResult.TEAM_FULL) { src.m_81352_(Component.m_237113_("Failed to assign (team full or invalid team)")); return 0; }
                                                    src.m_288197_(() -> Component.m_237113_("Assigned ").m_7220_(target.m_5446_()).m_7220_(Component.m_237113_(" to " + teamName)), true);
                                                    return 1;
                                                })))))
                .then(Commands.m_82127_("role")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    ServerPlayer actor = src.m_81375_();
                                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                                    String roleStr = StringArgumentType.getString(ctx, "role");
                                                    // A role string that TeamRole.fromString cannot turn
                                                    // into a role yields null and falls back to MEMBER
                                                    // instead of failing. For example, a misspelt role
                                                    // still sets MEMBER.
                                                    TeamRole role = TeamRole.fromString(roleStr);
                                                    if (role == null) role = TeamRole.MEMBER;
                                                    // The target is passed by UUID; changeRole's boolean
                                                    // covers membership, cap and permission checks, as
                                                    // the failure text lists.
                                                    boolean ok = TeamManager.changeRole(actor, target.m_20148_(), teamId, role);
                                                    if (ok) {
                                                        // role may have been reassigned above, so it is
                                                        // copied into a final local for the lambda.
                                                        TeamRole fRole = role;
                                                        src.m_288197_(() -> Component.m_237113_("Set role of ").m_7220_(target.m_5446_()).m_7220_(Component.m_237113_(" to " + fRole.name() + " in team " + teamId)), true);
                                                        return 1;
                                                    } else {
                                                        src.m_81352_(Component.m_237113_("Failed to set role (check team membership/cap/permission)"));
                                                        return 0;
                                                    }
                                                })))))
                // /teams setmob <targets> <teamId> [teamName]
                .then(Commands.m_82127_("setmob")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            CommandSourceStack src = ctx.getSource();
                                            // actor is null when the executor is not a server
                                            // player, such as a console source, and that null is
                                            // passed on to assignToTeam.
                                            ServerPlayer actor = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
                                            var targets = EntityArgument.m_91461_(ctx, "targets");
                                            int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                            int count = 0;
                                            for (Entity e : targets) {
                                                if (e instanceof LivingEntity le) {
                                                    // Players are skipped here; /teams set handles
                                                    // players one at a time.
                                                    if (le instanceof ServerPlayer) continue; // mobs only
                                                    var res = TeamManager.assignToTeam(actor, le, teamId, null);
                                                    // A target counts when assignToTeam returns anything
                                                    // other than INVALID or TEAM_FULL, matching the
                                                    // single-player set rule.
                                                    if (res != TeamManager.AssignResult.INVALID && res != TeamManager.AssignResult.TEAM_FULL) count++;
                                                }
                                            }
                                            int fCount = count;
                                            // The message is sent even when nothing was assigned;
                                            // the returned 1 or 0 is what signals success.
                                            src.m_288197_(() -> Component.m_237113_("Assigned " + fCount + " entities to Team " + teamId), true);
                                            return count > 0 ? 1 : 0;
                                        })
                                        .then(Commands.m_82129_("teamName", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    ServerPlayer actor = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
                                                    var targets = EntityArgument.m_91461_(ctx, "targets");
                                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                                    String teamName = StringArgumentType.getString(ctx, "teamName");
                                                    int count = 0;
                                                    for (Entity e : targets) {
                                                        if (e instanceof LivingEntity le) {
                                                            if (le instanceof ServerPlayer) continue; // mobs only
                                                            var res = TeamManager.assignToTeam(actor, le, teamId, teamName);
                                                            if (res != TeamManager.AssignResult.INVALID && res != TeamManager.AssignResult.TEAM_FULL) count++;
                                                        }
                                                    }
                                                    int fCount = count;
                                                    // Same loop as the unnamed branch, except the team
                                                    // name is forwarded to every assignment.
                                                    src.m_288197_(() -> Component.m_237113_("Assigned " + fCount + " entities to " + teamName), true);
                                                    return count > 0 ? 1 : 0;
                                                })))))
                // /teams rolemob <targets> <teamId> <role>
                .then(Commands.m_82127_("rolemob")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    ServerPlayer actor = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
                                                    var targets = EntityArgument.m_91461_(ctx, "targets");
                                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                                    String roleStr = StringArgumentType.getString(ctx, "role");
                                                    TeamRole role = TeamRole.fromString(roleStr);
                                                    if (role == null) role = TeamRole.MEMBER;
                                                    int count = 0;
                                                    for (Entity e : targets) {
                                                        if (e instanceof LivingEntity le) {
                                                            if (le instanceof ServerPlayer) continue;
                                                            // A mob outside the requested team is assigned to it
                                                            // first, so changeRole can then find it as a member.
                                                            int current = TeamManager.getTeamId(le.m_20148_());
                                                            if (current != teamId) {
                                                                // The assignment result is ignored; only a
                                                                // successful changeRole adds to the count.
                                                                TeamManager.assignToTeam(actor, le, teamId, null);
                                                            }
                                                            // changeRole is attempted even for mobs already in
                                                            // the team, so re-running the command updates roles
                                                            // without reassigning.
                                                            boolean ok = TeamManager.changeRole(actor, le.m_20148_(), teamId, role);
                                                            if (ok) count++;
                                                        }
                                                    }
                                                    int fCount = count;
                                                    TeamRole fRole = role;
                                                    src.m_288197_(() -> Component.m_237113_("Set role of " + fCount + " entities to " + fRole.name() + " in team " + teamId), true);
                                                    return count > 0 ? 1 : 0;
                                                })))))
                // /teams syncfromnbt <targets>
                .then(Commands.m_82127_("syncfromnbt")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // actor may be null for non-player sources, as in setmob.
                                    ServerPlayer actor = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
                                    var targets = EntityArgument.m_91461_(ctx, "targets");
                                    int count = 0;
                                    Set<Integer> touchedTeams = new HashSet<>();
                                    for (Entity e : targets) {
                                        if (e instanceof LivingEntity le) {
                                            if (le instanceof ServerPlayer) continue;
                                            // Team data is read from the entity's persistent data
                                            // tag using the keys tm_team_id, tm_team_name and
                                            // tm_role.
                                            var tag = le.getPersistentData();
                                            // Entities without tm_team_id are skipped and not
                                            // counted; name and role are optional and become null
                                            // when absent.
                                            if (tag.m_128441_("tm_team_id")) {
                                                int id = tag.m_128451_("tm_team_id");
                                                String name = tag.m_128441_("tm_team_name") ? tag.m_128461_("tm_team_name") : null;
                                                String roleStr = tag.m_128441_("tm_role") ? tag.m_128461_("tm_role") : null;
                                                // Assign
                                                TeamManager.assignToTeam(actor, le, id, name);
                                                // Optional role
                                                var role = TeamRole.fromString(roleStr);
                                                // The role is applied only when fromString yields a
                                                // role, so a missing or unrecognised tm_role leaves
                                                // the role as assignment set it.
                                                if (role != null) {
                                                    TeamManager.changeRole(actor, le.m_20148_(), id, role);
                                                }
                                                // The count rises for every entity with a team id,
                                                // whatever assignToTeam returned.
                                                count++;
                                                // The set removes duplicates, so each touched team
                                                // is repaired once, for example five mobs across
                                                // teams 2 and 4 give two repairs. Repair runs after
                                                // every assignment so leaders are chosen from the
                                                // final membership.
                                                touchedTeams.add(id);
                                            }
                                        }
                                    }
                                    for (int tid : touchedTeams) {
                                        // The int id is boxed to the Integer parameter; passing
                                        // null instead, as repairleaders does, covers all teams.
                                        TeamManager.repairLeaders(tid);
                                    }
                                    int fCount = count;
                                    src.m_288197_(() -> Component.m_237113_("Synced " + fCount + " entities from ForgeData NBT"), true);
                                    return count > 0 ? 1 : 0;
                                })))
                // /teams purge <teamId>
                .then(Commands.m_82127_("purge")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                    // purgeTeam returns how many entries it removed; clients are
                                    // resynced only when that number is above 0.
                                    int removed = TeamManager.purgeTeam(teamId);
                                    if (removed > 0) TeamManager.broadcastSync();
                                    src.m_288197_(() -> Component.m_237113_("Purged " + removed + " stale entries from Team " + teamId), true);
                                    return 1;
                                })))
                // /teams purgeall
                .then(Commands.m_82127_("purgeall")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Unlike purge, no broadcastSync call follows here.
                            int removed = TeamManager.purgeAllTeams();
                            src.m_288197_(() -> Component.m_237113_("Purged " + removed + " stale entries across all teams"), true);
                            return 1;
                        }))
                // /teams clearall [wipeNbt]
                .then(Commands.m_82127_("clearall")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // The bare form always passes false for wiping NBT; the wipeNbt
                            // argument branch passes the parsed value.
                            int affected = TeamManager.clearAllTeams(false);
                            src.m_288197_(() -> Component.m_237113_("Cleared all teams (wipenbt=false). Affected entities: " + affected), true);
                            return 1;
                        })
                        .then(Commands.m_82129_("wipeNbt", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    boolean wipe = BoolArgumentType.getBool(ctx, "wipeNbt");
                                    int affected = TeamManager.clearAllTeams(wipe);
                                    src.m_288197_(() -> Component.m_237113_("Cleared all teams (wipenbt=" + wipe + ") Affected entities: " + affected), true);
                                    return 1;
                                })))
                // /teams repairleaders [teamId]
                .then(Commands.m_82127_("repairleaders")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Passing null rather than a team id makes repairLeaders act across
                            // teams, and its return value is reported as the number of teams
                            // repaired.
                            int repaired = TeamManager.repairLeaders(null);
                            src.m_288197_(() -> Component.m_237113_("Repaired leaders for " + repaired + " team(s)"), true);
                            return 1;
                        })
                        .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                    int repaired = TeamManager.repairLeaders(teamId);
                                    src.m_288197_(() -> Component.m_237113_("Repaired leaders for team " + teamId + " (" + repaired + ")"), true);
                                    return 1;
                                })))
                // /teams dumbteam <teamId> - Mark team as dumb (members become deserters)
                .then(Commands.m_82127_("dumbteam")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                    // setDumbTeam(id, true) and setDumbTeam(id, false) are the
                                    // only difference between dumbteam and smartteam; false from
                                    // either is reported as team not found.
                                    boolean success = TeamManager.setDumbTeam(teamId, true);
                                    if (success) {
                                        src.m_288197_(() -> Component.m_237113_("Team " + teamId + " set as DUMB team - members converted to deserters"), true);
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("Failed to set team " + teamId + " as dumb (team not found)"));
                                        return 0;
                                    }
                                })))
                // /teams smartteam <teamId> - Revert team to smart (deserters become members again)
                .then(Commands.m_82127_("smartteam")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                    boolean success = TeamManager.setDumbTeam(teamId, false);
                                    if (success) {
                                        src.m_288197_(() -> Component.m_237113_("Team " + teamId + " reverted to SMART team - deserters converted back"), true);
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("Failed to revert team " + teamId + " (team not found)"));
                                        return 0;
                                    }
                                })))
                // /teams dumbmember <target> - Convert individual member to dumb (deserter)
                .then(Commands.m_82127_("dumbmember")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // Non-living targets are rejected before TeamManager is
                                    // consulted.
                                    Entity entity = EntityArgument.m_91452_(ctx, "target");
                                    if (entity instanceof LivingEntity le) {
                                        // The member is addressed by UUID; a false return covers
                                        // entities not in a team as well as leader and edge cases,
                                        // per the failure text.
                                        boolean success = TeamManager.setDumbMember(le.m_20148_(), true);
                                        if (success) {
                                            src.m_288197_(() -> Component.m_237113_(le.m_7755_().getString() + " converted to DUMB member (deserter)"), true);
                                            return 1;
                                        } else {
                                            src.m_81352_(Component.m_237113_("Failed to convert member (not in team, or is leader/edge)"));
                                            return 0;
                                        }
                                    } else {
                                        src.m_81352_(Component.m_237113_("Target must be a living entity"));
                                        return 0;
                                    }
                                })))
                // /teams smartmember <target> - Revert individual member to smart
                .then(Commands.m_82127_("smartmember")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    Entity entity = EntityArgument.m_91452_(ctx, "target");
                                    if (entity instanceof LivingEntity le) {
                                        // Reverting passes false to the same setter used by
                                        // dumbmember.
                                        boolean success = TeamManager.setDumbMember(le.m_20148_(), false);
                                        if (success) {
                                            src.m_288197_(() -> Component.m_237113_(le.m_7755_().getString() + " reverted to SMART member"), true);
                                            return 1;
                                        } else {
                                            src.m_81352_(Component.m_237113_("Failed to revert member (not in team)"));
                                            return 0;
                                        }
                                    } else {
                                        src.m_81352_(Component.m_237113_("Target must be a living entity"));
                                        return 0;
                                    }
                                }))));

        // /tmteam leave | kick <targets>
        dispatcher.register(Commands.m_82127_("tmteam")
                .requires(src -> src.m_6761_(0))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            Entity ent = src.m_81373_();
                            // Only a living executor can leave; other sources get the error text.
                            if (ent instanceof LivingEntity le) {
                                boolean ok = TeamManager.leaveTeam(le);
                                if (ok) {
                                    src.m_288197_(() -> Component.m_237113_("Left team"), true);
                                    return 1;
                                } else {
                                    src.m_81352_(Component.m_237113_("Leave failed (not in a team)"));
                                    return 0;
                                }
                            } else {
                                src.m_81352_(Component.m_237113_("Only living entities can leave a team"));
                                return 0;
                            }
                        }))
                .then(Commands.m_82127_("kick")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    var targets = EntityArgument.m_91461_(ctx, "targets");
                                    int count = 0;
                                    for (Entity e : targets) {
                                        if (e instanceof LivingEntity le) {
                                            // Only targets for which leaveTeam returns true are
                                            // counted.
                                            if (TeamManager.leaveTeam(le)) count++;
                                        }
                                    }
                                    int fCount = count;
                                    if (fCount > 0) {
                                        src.m_288197_(() -> Component.m_237113_("Removed " + fCount + " entities from their teams"), true);
                                        return 1;
                                    } else {
                                        src.m_81352_(Component.m_237113_("No entities were removed (not in team or invalid targets)"));
                                        return 0;
                                    }
                                }))));
    }

    /** Best-effort revive for TM-managed mobs. */
    private static boolean tmReviveEntity(LivingEntity target) {
        // The null guard returns false before any state is touched.
        if (target == null) return false;
        // The outer try turns any throwable from clearing the downed state into a false result;
        // later steps have their own guards.
        try {
            // Clear downed flags via DownedManager
            DownedManager.clearDowned(target);
            // Restore half of max health (at least 1)
            try {
                // Health is derived from max health. A max of 20 gives 10, and a max of 1.5 gives
                // 0.75, which the floor raises to 1.0.
                float max = target.m_21233_();
                // The floor of 1.0 keeps a revived mob from receiving a health value at or below
                // zero from a tiny or zero max.
                float heal = Math.max(1.0f, max * 0.5f);
                target.m_21153_(heal);
            } catch (Throwable ignored) {
                // Fall back to a minimal health value
                try { target.m_21153_(1.0f); } catch (Throwable ignored2) {}
            }
            // Broadcast team state to clients
            try { TeamManager.broadcastSync(); } catch (Throwable ignored) {}
            // true is reached whenever clearDowned returned normally, even if every healing and
            // sync attempt failed.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
