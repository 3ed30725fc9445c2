package com.example.teammanagement.downed;

import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class ReviveManager {
    private ReviveManager() {}

    private static final class Progress {
        private final UUID reviver;
        private long lastTick;
        private int progress;

        private Progress(UUID reviver, long lastTick) {
            this.reviver = reviver;
            this.lastTick = lastTick;
            this.progress = 0;
        }
    }

    private static final Map<UUID, Progress> ACTIVE = new ConcurrentHashMap<>();

    public static void clear() {
        ACTIVE.clear();
        CLAIMS.clear();
    }

    /**
     * Claim a revive target for a reviver (first-come-first-serve). Returns true if the claim
     * was acquired or already held by the same reviver. This is server-authoritative and prevents
     * multiple teammates from contributing to the same downed player (first clicker wins).
     */
    public static boolean tryClaim(UUID reviver, UUID target, long now) {
        if (reviver == null || target == null) return false;
        Claim c = CLAIMS.get(target);
        if (c == null) {
            c = new Claim();
            c.reviver = reviver;
            c.lastTick = now;
            CLAIMS.put(target, c);
            return true;
        }
        if (c.reviver != null && c.reviver.equals(reviver)) {
            c.lastTick = now;
            return true;
        }
        // Allow takeover if previous claim stale (no ticks for 20)
        if (now - c.lastTick > 20) {
            c.reviver = reviver;
            c.lastTick = now;
            return true;
        }
        return false;
    }

    public static void releaseClaim(UUID reviver, UUID target) {
        if (reviver == null || target == null) return;
        Claim c = CLAIMS.get(target);
        if (c == null) return;
        if (c.reviver != null && c.reviver.equals(reviver)) CLAIMS.remove(target);
    }

    public static void handleReviveTick(ServerPlayer reviver, int targetEntityId) {
        if (reviver == null || reviver.m_9236_().m_5776_()) return;
        // Clear any leftover reviving tag; it is set again once this tick's checks pass.
        try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        if (!DownedManager.isEnabled()) return;

        // A reviver who is bleeding out (PlayerRevive) cannot revive others.
        try {
            if (PlayerReviveCompat.isPlayerBleeding(reviver)) {
                return;
            }
        } catch (Throwable ignored) {}

        ServerLevel level = reviver.m_284548_();
        Entity ent = level.m_6815_(targetEntityId);
        if (!(ent instanceof LivingEntity target)) return;
        if (!DownedManager.isEligible(target)) return;
        if (!DownedManager.isDowned(target)) return;

        // Only allow reviving members of the reviver's own team
        final int reviverTeam = TeamManager.getTeamId(reviver.m_20148_());
        final int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (reviverTeam <= 0 || targetTeam <= 0 || reviverTeam != targetTeam) return;

        // Optional policy: if "downed deserters die instead" is enabled, block revives involving deserters or dumb teams.
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(reviver.m_20148_()) == TeamRole.DESERTER) return;
                if (TeamManager.isDumbTeam(reviverTeam)) return;
                if (TeamManager.getRole(target.m_20148_()) == TeamRole.DESERTER) return;
            }
        } catch (Throwable ignored) {}

        double maxDist = 3.5D;
        try {
            maxDist = TeamConfig.COMMON.downedReviveRange.get();
        } catch (Throwable ignored) {}
        if (reviver.m_20280_(target) > (maxDist * maxDist)) return;

        long now = 0L;
        try { now = level.m_46467_(); } catch (Throwable ignored) {}

        // Require a valid line-of-sight (or very close) to prevent through-wall revives.
        try {
            boolean hasLos = false;
            try {
                hasLos = reviver.m_142582_(target);
            } catch (Throwable ignored) { hasLos = false; }
            if (!hasLos) {
                // If no line-of-sight, allow only if extremely close to account for entity hitbox cases.
                double d2 = Double.MAX_VALUE;
                try { d2 = reviver.m_20280_(target); } catch (Throwable ignored) { d2 = Double.MAX_VALUE; }
                if (d2 > 4.0D) return; // outside 2 blocks without LOS -> reject
            }
        } catch (Throwable ignored) {}

        // Ensure only one reviver at a time (first-come-first-serve)
        if (!tryClaim(reviver.m_20148_(), target.m_20148_(), now)) return;

        // Mark the reviver while reviving; the tag is removed on finish or when the revive goes stale.
        try {
            reviver.m_20049_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
            // If the downed target is a mob, stop its navigation and movement while it is being revived.
            try {
                if (target instanceof Mob mobTarget) {
                    mobTarget.m_21573_().m_26573_();
                    try { mobTarget.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
                    try { mobTarget.m_7910_(0.0F); } catch (Throwable ignored) {}
                    try {
                        Vec3 v = mobTarget.m_20184_();
                        if (v != null) mobTarget.m_20334_(0.0, v.f_82480_, 0.0);
                        else mobTarget.m_20334_(0.0, 0.0, 0.0);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        {
            Progress p = ACTIVE.get(target.m_20148_());
            if (p == null || p.reviver == null || !p.reviver.equals(reviver.m_20148_()) || now - p.lastTick > 6L) {
                p = new Progress(reviver.m_20148_(), now);
                ACTIVE.put(target.m_20148_(), p);
            }
            p.lastTick = now;
            p.progress = Math.min(p.progress + 1, Integer.MAX_VALUE);

            // Use configurable revive ticks
            int required = 40;
            try {
                required = TeamConfig.COMMON.downedReviveTicks.get();
            } catch (Throwable ignored) {}

            // Broadcast progress to clients
            try {
                int clamped = Math.min(p.progress, Math.max(1, required));
                S2CReviveProgress msg = new S2CReviveProgress(targetEntityId, clamped, required);
                
                // Send directly to reviver
                NetworkHandler.sendTo(reviver, msg);
                
                // Send directly to target if it's a player
                if (target instanceof ServerPlayer targetPlayer && !targetPlayer.m_20148_().equals(reviver.m_20148_())) {
                    NetworkHandler.sendTo(targetPlayer, msg);
                }
                
                // Also broadcast to nearby players within 64 blocks
                for (ServerPlayer sp : level.m_6907_()) {
                    if (sp == null || !sp.m_6084_()) continue;
                    if (!sp.m_20148_().equals(reviver.m_20148_()) && !(target instanceof ServerPlayer tp && sp.m_20148_().equals(tp.m_20148_()))) {
                        try {
                            if (sp.m_20280_(target) > 64.0 * 64.0) continue;
                        } catch (Throwable ignored) {}
                        NetworkHandler.sendTo(sp, msg);
                    }
                }
            } catch (Throwable ignored) {}

            if (p.progress >= required) {
                // Finished reviving
                finish(reviver, target);
                // Remove reviving tag to allow normal behavior
                try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                // Clear progress & claim map so another reviver could later revive a new downing
                ACTIVE.remove(target.m_20148_());
                CLAIMS.remove(target.m_20148_());
            }
        }
    }

    /**
     * Records revive progress for the given reviver and target, starting a new entry if the
     * previous one belongs to another reviver or has gone stale.
     */
    public static void noteActive(UUID reviver, UUID target, long now, int progress) {
        if (reviver == null || target == null) return;
        Progress p = ACTIVE.get(target);
        if (p == null || p.reviver == null || !p.reviver.equals(reviver) || now - p.lastTick > 6L) {
            p = new Progress(reviver, now);
            ACTIVE.put(target, p);
        }
        p.lastTick = now;
        p.progress = Math.max(0, progress);
    }

    
    /**
     * Returns true if the given target currently has an active player revive in-progress.
     */
    public static boolean isReviveActive(UUID target, long now) {
        if (target == null) return false;
        Progress p = ACTIVE.get(target);
        if (p == null) return false;
        // Consider the revive as active if we've seen a recent tick
        return now - p.lastTick <= 6L;
    }

    public static boolean isClaimActive(UUID target, long now) {
        if (target == null) return false;
        Claim c = CLAIMS.get(target);
        if (c == null) return false;
        return now - c.lastTick <= 20L;
    }

    public static boolean isBeingRevived(UUID target, long now) {
        return isReviveActive(target, now) || isClaimActive(target, now);
    }

    /**
     * Alias for isReviveActive() - more explicit name for player-revive-specific checks
     */
    public static boolean isPlayerReviveActive(UUID target, long now) {
        return isReviveActive(target, now);
    }

    /**
     * Freezes bleeding players that are currently being revived, then drops stale revive
     * entries and claims and removes the reviving tag from their revivers.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        if (ACTIVE.isEmpty() && CLAIMS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();

        // Freeze bleeding players whose revive is currently active so they don't move.
        if (!ACTIVE.isEmpty()) {
            for (UUID targetId : ACTIVE.keySet()) {
                Progress p = ACTIVE.get(targetId);
                if (p == null) continue;
                if (now - p.lastTick > 6L) continue; // stale

                ServerPlayer sp = null;
                try { sp = server.m_6846_().m_11259_(targetId); } catch (Throwable ignored) { sp = null; }
                if (sp == null || !sp.m_6084_()) continue;

                boolean bleeding = false;
                try { bleeding = PlayerReviveCompat.isPlayerBleeding(sp); } catch (Throwable ignored) { bleeding = false; }
                if (!bleeding) continue;

                // Freeze in place: strong slowness and zero horizontal motion, keeping vertical velocity.
                try {
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 255, true, false, false));
                } catch (Throwable ignored) {}
                try {
                    Vec3 v = sp.m_20184_();
                    if (v != null) sp.m_20334_(0.0, v.f_82480_, 0.0);
                    else sp.m_20334_(0.0, 0.0, 0.0);
                } catch (Throwable ignored) {}
            }
        }

        // Periodic cleanup: remove stale ACTIVE entries and release orphaned tags/claims.
        for (UUID targetId : ACTIVE.keySet()) {
            Progress p = ACTIVE.get(targetId);
            if (p == null) { ACTIVE.remove(targetId); continue; }
            if (now - p.lastTick > 12L) {
                // Revive went stale: clear active entry and remove server-side tag if present.
                try {
                    if (p.reviver != null) {
                        ServerPlayer sp = null;
                        try { sp = server.m_6846_().m_11259_(p.reviver); } catch (Throwable ignored) { sp = null; }
                        if (sp != null) {
                            try { sp.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
                ACTIVE.remove(targetId);
            }
        }
        // Clean stale claims (no ticks for 20) as well
        for (UUID targetId : CLAIMS.keySet()) {
            Claim c = CLAIMS.get(targetId);
            if (c == null) { CLAIMS.remove(targetId); continue; }
            if (now - c.lastTick > 20L) {
                try {
                    if (c.reviver != null) {
                        ServerPlayer sp = null;
                        try { sp = server.m_6846_().m_11259_(c.reviver); } catch (Throwable ignored) { sp = null; }
                        if (sp != null) try { sp.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                CLAIMS.remove(targetId);
            }
        }
    }

    
    // Active claims: target -> reviver
    private static final Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();

    private static final class Claim {
        private UUID reviver;
        private long lastTick;
    }

    private static void finish(ServerPlayer reviver, LivingEntity target) {
        if (reviver == null || target == null) return;
        DownedManager.clearDowned(target);
        // Revive the target at half their max health (at least 1 HP).
        try {
            float max = target.m_21233_();
            float heal = Math.max(1.0f, max * 0.5f);
            target.m_21153_(heal);
        } catch (Throwable ignored) {
            // Fallback to 1 HP
            try { target.m_21153_(1.0f); } catch (Throwable ignored2) {}
        }
        // Sync team state to clients right away
        try { TeamManager.broadcastSync(); } catch (Throwable ignored) {}
    }
}
