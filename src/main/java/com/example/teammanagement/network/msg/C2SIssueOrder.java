/*
 * Turns a client's order choice into server-side team state: a pair of ints is decoded, then the
 * work is queued onto the server thread, where only a team leader's request is acted on. The
 * target team is either the sender's own team or another team the sender is allowed to command.
 * The requested order is mapped to a team order, a threat record or suppression targets through
 * TeamOrders, TeamSuppressionGoal and TeamPingManager. The order that results is then shown on the
 * HUD of every online member of that team.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.orders.TeamTriangulationManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

// Packet: player selects an order - support targeted delivery by teamId (0 = player's own team)
public class C2SIssueOrder {
    /**
     * Raw enum index as sent by the client; it is clamped into range only when handled, so any int
     * is accepted on the wire.
     */
    public final int orderOrdinal;
    /**
     * Zero or negative both fall back to the sender's own team.
     */
    public final int targetTeamId; // if > 0, attempt to target this team; otherwise target player's team

    /**
     * Builds an order for the sender's own team.
     */
    public C2SIssueOrder(int orderOrdinal) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = 0;
    }
    public C2SIssueOrder(int orderOrdinal, int targetTeamId) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = targetTeamId;
    }

    /**
     * Both ints are written in this order, and decode reads them back in the same order, so the
     * two methods must change together.
     */
    public static void encode(C2SIssueOrder msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.orderOrdinal);
        buf.m_130130_(msg.targetTeamId);
    }

    public static C2SIssueOrder decode(FriendlyByteBuf buf) {
        return new C2SIssueOrder(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(C2SIssueOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A packet with no sending player is marked handled and dropped without queuing any work.
        if (sender == null) { ctx.setPacketHandled(true); return; }

        ctx.enqueueWork(() -> {
            // Packets from non-leaders are silently ignored, so nothing below runs for them, not
            // even the triangulation signal.
            if (!TeamOrders.isLeader(sender)) { return; }
            
            // Record directive signal for triangulation (before order creation)
            try {
                TeamTriangulationManager.recordDirectiveSignal(sender);
            } catch (Throwable ignored) {
                // safe-guard: if triangulation disabled or fails, continue with normal order
            }
            
            int teamId;
            if (msg.targetTeamId > 0) {
                // An unauthorized cross-team request is dropped with no feedback and no HUD
                // update.
                if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) return;
                teamId = msg.targetTeamId;
            } else teamId = TeamManager.getTeamId(sender.m_20148_());

            // Clamping keeps a bad ordinal from throwing: for example, -3 becomes index 0 and 99
            // becomes the last Order constant.
            TeamOrders.Order o = TeamOrders.Order.values()[Math.max(0, Math.min(TeamOrders.Order.values().length - 1, msg.orderOrdinal))];
            // Stays NONE unless a branch assigns it, which makes the HUD show "Hold".
            TeamOrders.Order newOrder = TeamOrders.Order.NONE;
            
            // Get current server time for timestamp
            long now = 0L;
            // The timestamp comes from the sender's level; if reading it throws, 0 is used so the
            // clear and set calls still get a value.
            try { now = sender.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
            
            // Each case ends in one of three outcomes: an order is set, the player's order is
            // cleared, or a message is sent and the order is cleared.
            switch (o) {
                case RETREAT -> {
                    newOrder = TeamOrders.Order.RETREAT;
                    TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    // Set player-specific retreat order
                    TeamOrders.setRetreatOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
                }
                case MARCH -> {
                    newOrder = TeamOrders.Order.MARCH;
                    TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    // Set player-specific march order
                    TeamOrders.setMarchOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
                }
                // Threat lookup uses teamId, the team being commanded, while ownTeam is the
                // sender's own team; the two differ only when targetTeamId is set.
                case ONSLAUGHT, AMBUSH, SUPPRESSION -> {
                    // Priority: looked-at entity > recorded threat > raycast position
                    TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
                    int ownTeam = TeamManager.getTeamId(sender.m_20148_());
                    
                    // raycast to detect entity or block under crosshair
                    var from = sender.m_20299_(1.0f);
                    var look = sender.m_20154_();
                    // Both the entity search and the position fallback reach 48 blocks from the
                    // eye along the look vector.
                    double reach = 48.0;
                    var to = from.m_82549_(look.m_82490_(reach));
                    LivingEntity lookedAtEntity = null;
                    // Try block hit first to limit entity search distance
                    BlockHitResult blockHit = sender.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sender));
                    if (blockHit != null) {
                        // Only living entities other than the sender inside the box spanning the
                        // eye and the block hit point are considered.
                        List<LivingEntity> entities = sender.m_9236_().m_6443_(LivingEntity.class, new AABB(from, blockHit.m_82450_()), e -> e != sender && e.m_6084_());
                        // Closest to the crosshair first
                        entities.sort(Comparator.comparingDouble(e -> -e.m_20299_(1.0f).m_82546_(from).m_82541_().m_82526_(look)));
                        for (LivingEntity e : entities) {
                            var eClip = new ClipContext(from, e.m_20299_(1.0f), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sender);
                            var eHit = sender.m_9236_().m_45547_(eClip);
                            // An entity counts as visible when no block lies on the line to its
                            // eye, or when the first block hit is farther away than the entity.
                            if (eHit == null || eHit.m_6662_() != HitResult.Type.BLOCK || eHit.m_82450_().m_82554_(from) > e.m_20299_(1.0f).m_82554_(from)) {
                                // Check if the entity is hostile to the sender's team
                                int entityTeam = TeamManager.getTeamId(e.m_20148_());
                                int senderTeam = TeamManager.getTeamId(sender.m_20148_());
                                // Hostile means a different team and then any one of these: the
                                // entity has no team (0), it is not allied, or it is secretly
                                // hostile. An unteamed entity seen by an unteamed sender has equal
                                // team ids (0 == 0), so it is skipped.
                                if (entityTeam != senderTeam && (entityTeam == 0 || !AllianceManager.isAllied(senderTeam, entityTeam) || AllianceManager.isSecretHostile(senderTeam, entityTeam))) {
                                    // The first visible hostile in crosshair order wins, and the
                                    // search stops there.
                                    lookedAtEntity = e; 
                                    break;
                                }
                            }
                        }
                    }
                    // If issuing to another team (targetTeamId > 0), also consider our own team's threat
                    if (msg.targetTeamId > 0) {
                        TeamOrders.ThreatInfo ownThreat = TeamOrders.getLastThreat(ownTeam);
                        // If our own team has a more recent threat, use that
                        if (ownThreat != null && (threat == null || ownThreat.time > threat.time)) {
                            threat = ownThreat;
                        }
                    } else {
                        // Check allied teams' recorded threats (to help allies)
                        Set<Integer> alliedTeams = AllianceManager.getAllianceMembers(ownTeam);
                        if (alliedTeams != null && !alliedTeams.isEmpty()) {
                            for (int allyTeamId : alliedTeams) {
                                // The alliance set can include the sender's own team, which is
                                // skipped here.
                                if (allyTeamId == ownTeam) continue;
                                TeamOrders.ThreatInfo allyThreat = TeamOrders.getLastThreat(allyTeamId);
                                if (allyThreat != null) {
                                    // grab the most recent ally threat (or use the first found)
                                    if (threat == null || allyThreat.time > threat.time) {
                                        threat = allyThreat;
                                    }
                                }
                            }
                        }
                    }
                    
                    // A looked-at hostile takes priority over any recorded threat, and its live
                    // position, name and UUID become the team's new threat.
                    if (lookedAtEntity != null) {
                        // The timestamp is read again here without the try/catch fallback.
                        now = sender.m_9236_().m_46467_();
                        TeamOrders.reportThreat(teamId, lookedAtEntity.m_20182_(), lookedAtEntity.m_5446_().getString(), now, lookedAtEntity.m_20148_());
                        newOrder = o;
                        
                        // Set player-specific order
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        // If SUPPRESSION order, spawn dummy suppression targets at the looked-at entity position
                        if (o == TeamOrders.Order.SUPPRESSION) {
                            Level level = sender.m_9236_();
                            if (level instanceof ServerLevel serverLevel) {
                                var spawnPos = lookedAtEntity.m_20182_();
                                if (TeamConfig.COMMON.debug.get()) {
                                    TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION (Entity Target): Player {} targeting entity {} at position {}", 
                                        sender.m_7755_().getString(), lookedAtEntity.m_7755_().getString(), spawnPos);
                                }
                                TeamSuppressionGoal.spawnSuppressionTargets(teamId, spawnPos, serverLevel);
                            }
                        }
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}", o, teamId, lookedAtEntity.m_5446_().getString());
                        }
                        // In an arrow-style switch, this break leaves the whole switch, so the HUD
                        // step runs next.
                        break;
                    }
                    // If no entity under crosshair, but the relevant team (own or ally) has a recorded threat use it as target
                    if (threat != null && o != TeamOrders.Order.SUPPRESSION) {
                        now = sender.m_9236_().m_46467_();
                        // The threat is re-reported to the commanded team with a fresh time, so an
                        // ally's or own team's threat is copied onto the target team.
                        TeamOrders.reportThreat(teamId, threat.pos, threat.name, now, threat.entityUuid);
                        newOrder = o;
                        
                        // Set player-specific order
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}", o, teamId, threat.name);
                        }
                        break;
                    }
                    // fallback: raycast to block and use as ambush/suppression position, or clear if onslaught
                    if (o == TeamOrders.Order.AMBUSH || o == TeamOrders.Order.SUPPRESSION) {
                        BlockHitResult hit = sender.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sender));
                        // The point where the block ray hits is used; if no block is hit, the
                        // point 48 blocks out along the look vector is used instead.
                        var dirPos = (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
                        now = sender.m_9236_().m_46467_();
                        String posName = (o == TeamOrders.Order.SUPPRESSION) ? "Target Position" : "Ambush Position";
                        // Position targets are reported with a fixed label and no entity UUID.
                        TeamOrders.reportThreat(teamId, dirPos, posName, now, null);
                        newOrder = o;
                        
                        // Set player-specific order
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        // If SUPPRESSION order, spawn dummy suppression targets at the target position
                        if (o == TeamOrders.Order.SUPPRESSION) {
                            Level level = sender.m_9236_();
                            if (level instanceof ServerLevel serverLevel) {
                                // Debug logging for suppression positioning
                                if (TeamConfig.COMMON.debug.get()) {
                                    TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION: Player {} looking from {} towards {} (reach: {})", 
                                        sender.m_7755_().getString(), from, to, reach);
                                    TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION: Hit result = {}, spawning at position {}", 
                                        hit.m_6662_(), dirPos);
                                }
                                TeamSuppressionGoal.spawnSuppressionTargets(teamId, dirPos, serverLevel);
                            }
                        }
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with position target at {}", o, teamId, dirPos);
                        }
                        break;
                    } else if (o == TeamOrders.Order.ONSLAUGHT) {
                        // Remove any existing suppression targets
                        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                        // Onslaught without any target: tell the player and hold position
                        sender.m_5661_(Component.m_237113_("\u00a7e[Team] No target found. Holding position."), true);
                        // Clear player-specific order
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        break;
                    } else {
                        // For any other order type, remove suppression targets and clear as fallback
                        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        break;
                    }
                }
                // PINCER needs a live focus entity from the team's ping manager; all other input
                // comes from positions.
                case PINCER -> {
                    // Use the team's active ping target as the PINCER focus.
                    LivingEntity focus = null;
                    try {
                        // A failed ping lookup is treated the same as having no ping target.
                        focus = TeamPingManager.getActiveTargetEntity(teamId);
                    } catch (Throwable ignored) {
                        focus = null;
                    }

                    // A missing or dead focus clears the player's order and shows a message to the
                    // sender only.
                    if (focus == null || !focus.m_6084_()) {
                        sender.m_5661_(Component.m_237113_("\u00a7e[Team] No focus target for PINCER."), true);
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        newOrder = TeamOrders.Order.NONE;
                        break;
                    }

                    // We only pincer real enemies (ignore armor stands / dummies / own-team).
                    boolean bad = false;
                    try {
                        if (focus instanceof ArmorStand) bad = true;
                        if (SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
                        int focusTeam = TeamManager.getTeamId(focus.m_20148_());
                        // For team 3, a focus whose team id is -4 is rejected. The check is
                        // skipped when teamId is 0 or less.
                        if (teamId > 0 && focusTeam == -(teamId + 1)) bad = true;
                    } catch (Throwable ignored) { }

                    if (bad) {
                        sender.m_5661_(Component.m_237113_("\u00a7e[Team] PINCER target invalid."), true);
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        newOrder = TeamOrders.Order.NONE;
                        break;
                    }

                    // The anchor is the focus position at the moment the order is issued.
                    Vec3 anchor = focus.m_20182_();
                    // Prefer leader as the "from" point, fallback to sender
                    Vec3 baseFrom = sender.m_20182_();
                    try {
                        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
                        if (leader != null && leader.m_6084_()) baseFrom = leader.m_20182_();
                    } catch (Throwable ignored) { }

                    // Horizontal unit vector from the anchor toward the leader, or toward the
                    // sender if there is no live leader. For example, a leader at (10,64,0) and an
                    // anchor at (0,70,0) give (10,-6,0), then (10,0,0), then (1,0,0).
                    var base = baseFrom.m_82546_(anchor);
                    base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                    // If the leader stands straight above or on the anchor, the vector has zero
                    // horizontal length and cannot be normalized, so +Z is used.
                    if (base.m_82556_() < 1.0e-6) base = new Vec3(0.0, 0.0, 1.0);
                    base = base.m_82541_();

                    TeamOrders.setPincerOrderFromPlayer(teamId, focus.m_20148_(), anchor, base, sender.m_20148_(), now);
                    newOrder = TeamOrders.Order.PINCER;
                }
                default -> {
                    newOrder = TeamOrders.Order.NONE;
                    // Clear suppression targets when resetting to default order
                    TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    // Clear player-specific order
                    TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                }
            }

            // The HUD goes to every online player whose team id equals teamId. When a leader
            // commands another team, the leader's own team gets nothing.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                String text = switch (newOrder) {
                    case RETREAT -> "RETREAT";
                    case MARCH -> "March!";
                    case ONSLAUGHT -> "Onslaught!";
                    case AMBUSH -> "Ambush";
                    case SUPPRESSION -> "Suppression!";
                    case PINCER -> "Pincer";
                    // Covers NONE as well as any other unlisted order.
                    default -> "Hold";
                };
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    int playerTeam = TeamManager.getTeamId(sp.m_20148_());
                    // Show order HUD to all members of the team that received the order
                    if (playerTeam == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud(text));
                    }
                }
            }
        });
        // The packet is marked handled as soon as the work is queued, before that work has run.
        ctx.setPacketHandled(true);
    }

}
