package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.NbtKeys;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Downed-only "crawl to cover" behavior.
 *
 * A downed eligible mob picks a cover spot away from its threat (or behind itself if there is none),
 * crawls there and then stays put.
 *
 * This Goal is ONLY active when the mob is currently downed (crawling).
 */
public class DownedCrawlToCoverGoal extends Goal {

    private final Mob mob;

    private Vec3 coverPos;

    /**
     * The -9999 start makes the first resend check pass right away: at now = 0 the gap is 9999,
     * which is at least 10.
     */
    private long lastCoverPickTick = -9999L;
    private long lastCoverSendTick = -9999L;
    private UUID lastThreatId;


    public DownedCrawlToCoverGoal(Mob mob) {
        this.mob = mob;
        // Claims MOVE and LOOK so goals needing either flag cannot run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled()) return false;
        if (!DownedManager.isEligible(mob)) return false;
        return DownedManager.isDowned(mob);
    }

    @Override
    public boolean m_8045_() {
        // Stop as soon as the start conditions no longer hold (e.g. once recovered).
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        this.coverPos = null;
        this.lastCoverPickTick = -9999L;
        this.lastCoverSendTick = -9999L;
        this.lastThreatId = null;
        // Drop any persisted cover marker.
        try {
            CompoundTag tag = NbtKeys.persistent(mob);
            // A marker left from an earlier downed state would make tm_isAtCoverMarker report
            // arrival and block field revive, so it is wiped before any cover is chosen.
            tag.m_128379_("tm_downed_cover_has", false);
            tag.m_128473_("tm_downed_cover_x");
            tag.m_128473_("tm_downed_cover_y");
            tag.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
        this.clearCombat();
    }

    @Override
    public void m_8041_() {
        // Clearing the cached spot makes the next downed state search again instead of reusing
        // this one.
        this.coverPos = null;
        try {
            mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}

        // Notify team players that this actor no longer has a cover spot.
        try {
            sendCoverPos(false, null);
        } catch (Throwable ignored) {}

        // Also clear the persisted cover marker.
        try {
            CompoundTag tag = NbtKeys.persistent(mob);
            tag.m_128379_("tm_downed_cover_has", false);
            tag.m_128473_("tm_downed_cover_x");
            tag.m_128473_("tm_downed_cover_y");
            tag.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8037_() {
        // This runs on every tick, so the combat reset in clearCombat is reapplied for as long as
        // the mob is downed.
        this.clearCombat();

        // If the time read fails, the revive checks are given tick 0.
        long now = 0L;
        try {
            now = mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        // While this mob is being revived, keep it stationary.
        if (ReviveManager.isBeingRevived(mob.m_20148_(), now)) {
            try {
                mob.m_21573_().m_26573_();
            } catch (Throwable ignored) {}

            try {
                mob.m_21566_().m_24988_(0.0F, 0.0F);
            } catch (Throwable ignored) {}

            try {
                mob.m_7910_(0.0F);
            } catch (Throwable ignored) {}

            // Stop any leftover motion; preserve Y in case we're in midair.
            try {
                Vec3 v = mob.m_20184_();
                if (v != null) {
                    mob.m_20334_(0.0, v.f_82480_, 0.0);
                } else {
                    mob.m_20334_(0.0, 0.0, 0.0);
                }
            } catch (Throwable ignored) {}

            return;
        }

        // Threat: last attacker, otherwise a living current target.
        LivingEntity threat = null;
        try {
            threat = mob.m_21188_();
        } catch (Throwable ignored) {}
        if (threat == null) {
            try {
                LivingEntity t = mob.m_5448_();
                if (t != null && t.m_6084_()) threat = t;
            } catch (Throwable ignored) {}
        }

        // Report the threat to the malice heatmap.
        try {
            if (threat != null && threat.m_6084_()) {
                MaliceHeatmap.markEnemy(mob.m_9236_(), threat);
            }
        } catch (Throwable ignored) {
        }

        // Field revive: if a healthy teammate is nearby and we're not already at our cover marker, stop moving.
        try {
            // A mob already within 3 blocks of its marker keeps to cover instead of stopping for a
            // teammate.
            if (tm_shouldSkipCoverForFieldRevive() && !tm_isAtCoverMarker()) {
                try {
                    mob.m_21573_().m_26573_();
                } catch (Throwable ignored) {}
                try {
                    Vec3 v = mob.m_20184_();
                    if (v != null) {
                        mob.m_20334_(0.0, v.f_82480_, 0.0);
                    } else {
                        mob.m_20334_(0.0, 0.0, 0.0);
                    }
                } catch (Throwable ignored) {}

                // Clear any cover marker we own so it doesn't linger.
                boolean had = false;
                try {
                    CompoundTag tag = NbtKeys.persistent(mob);
                    // The old flag must be read before it is overwritten; it is what decides
                    // whether a removal packet goes out.
                    had = tag.m_128471_("tm_downed_cover_has");
                    tag.m_128379_("tm_downed_cover_has", false);
                    tag.m_128473_("tm_downed_cover_x");
                    tag.m_128473_("tm_downed_cover_y");
                    tag.m_128473_("tm_downed_cover_z");
                } catch (Throwable ignored) {
                    had = false;
                }
                // The removal packet is sent only when there was cover to remove, so this branch
                // sends nothing on later ticks while it keeps running.
                if (coverPos != null || had) {
                    coverPos = null;
                    try {
                        sendCoverPos(false, null);
                    } catch (Throwable ignored) {}
                }
                return;
            }
        } catch (Throwable ignored) {}

        // While a player revive is active on this mob, stay still.
        try {
            // This stop comes after the field-revive branch, so it leaves the cover marker in
            // place.
            if (ReviveManager.isPlayerReviveActive(mob.m_20148_(), now)) {
                try {
                    mob.m_21573_().m_26573_();
                } catch (Throwable ignored) {}
                try {
                    Vec3 v = mob.m_20184_();
                    if (v != null) {
                        mob.m_20334_(0.0, v.f_82480_, 0.0);
                    } else {
                        mob.m_20334_(0.0, 0.0, 0.0);
                    }
                } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}

        // While cover is held, both the packet and the persisted marker are refreshed every 10
        // ticks, even when the spot has not changed.
        final long coverResendTicks = 10L;  // throttle client-sync packets
        UUID threatId = null;
        try {
            threatId = threat != null ? threat.m_20148_() : null;
        } catch (Throwable ignored) {
            threatId = null;
        }
        boolean threatChanged = false;
        if (threatId != null) {
            threatChanged = (lastThreatId == null) || !lastThreatId.equals(threatId);
        }

        boolean farAway = false;
        if (this.coverPos != null) {
            try {
                // Safety clamp: never treat an outside-border cached coverPos as valid.
                this.coverPos = clampToWorldBorder(this.coverPos, 0.75);
                farAway = mob.m_20182_().m_82557_(this.coverPos) >= 24.0D * 24.0D; // 24 blocks
            } catch (Throwable ignored) {
                farAway = false;
            }
        }

        // Pick cover if we have none yet.
        if (this.coverPos == null) {
            this.lastCoverPickTick = now;
            if (threatId != null) this.lastThreatId = threatId;

            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();

            // If we have no threat, use a weak pseudo-threat in front so CoverFinder still prefers "back-side" cover.
            Vec3 threatPos = (threat != null && threat.m_6084_())
                    ? threat.m_20182_()
                    : mob.m_20182_().m_82549_(mob.m_20154_().m_82490_(4.0D));

            Vec3 found = CoverFinder.findCover(mob, mob.m_20182_(), threatPos, radius, minH, samples);
            if (found != null) {
                this.coverPos = clampToWorldBorder(found, 0.75);
            }
        }

        if (coverPos != null && (now - lastCoverSendTick) >= coverResendTicks) {
            this.lastCoverSendTick = now;
            try {
                sendCoverPos(true, coverPos);
            } catch (Throwable ignored) {}

            // Persist the cover marker.
            try {
                CompoundTag tag = NbtKeys.persistent(mob);
                tag.m_128379_("tm_downed_cover_has", true);
                tag.m_128347_("tm_downed_cover_x", coverPos.f_82479_);
                tag.m_128347_("tm_downed_cover_y", coverPos.f_82480_);
                tag.m_128347_("tm_downed_cover_z", coverPos.f_82481_);
            } catch (Throwable ignored) {}
        }

        if (coverPos == null) return;

        double d2 = mob.m_20182_().m_82557_(coverPos);
        // This is a squared distance, so arrival means within 1 block. The looser 3-block radius
        // in tm_isAtCoverMarker is what shields cover from field revive.
        if (d2 <= 1.0D) {
            // Arrived: stop pathing
            try {
                mob.m_21573_().m_26573_();
            } catch (Throwable ignored) {}
            return;
        }

        // 0.35 is used only when the config read fails.
        double speed = 0.35D;
        try {
            speed = TeamConfig.COMMON.downedCrawlSpeed.get();
        } catch (Throwable ignored) {}

        // Route via a local waypoint when available.
        Vec3 moveTarget = coverPos;
        try {
            moveTarget = NodeRouter.getWaypoint(mob, coverPos);
        } catch (Throwable ignored) {
            moveTarget = coverPos;
        }

        // Safety clamp: movement target must stay inside the WorldBorder.
        try {
            // The waypoint gets its own clamp because it can differ from the already clamped cover
            // spot.
            moveTarget = clampToWorldBorder(moveTarget, 0.75);
        } catch (Throwable ignored) {
            moveTarget = coverPos;
        }

        // Crawl to cover; fall back to the cover position itself if there is no move target.
        if (moveTarget != null) {
            NavLimiter.maybeMoveTo(mob, moveTarget.f_82479_, moveTarget.f_82480_, moveTarget.f_82481_, speed);
        } else {
            NavLimiter.maybeMoveTo(mob, coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_, speed);
        }

        // Face the threat (purely cosmetic)
        if (threat != null && threat.m_6084_()) {
            try {
                mob.m_21563_().m_24960_(threat, 30.0F, 30.0F);
            } catch (Throwable ignored) {}
        }
    }

private boolean tm_shouldSkipCoverForFieldRevive() {
    double acquire = 10.0D;
    try { acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get(); } catch (Throwable ignored) {}
    // Non-positive, NaN or infinite ranges fall back to 10 blocks.
    if (!(acquire > 0.0D) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0D;

    int hurtCooldown = 40;
    try { hurtCooldown = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get(); } catch (Throwable ignored) {}
    // A cooldown of 0 turns off both the own-attacker check and the teammate recent-hit filter,
    // because tm_wasRecentlyHurtByThreat returns false when it is not positive.
    if (hurtCooldown < 0) hurtCooldown = 0;

    if (hurtCooldown > 0) {
        boolean threatActive = false;
        try {
            LivingEntity attacker = mob.m_21188_();
            threatActive = attacker != null && attacker.m_6084_();

            // Only count the last attacker if it is still in sight or close.
            if (threatActive) {
                double ad2 = Double.MAX_VALUE;
                try { ad2 = attacker.m_20280_(mob); } catch (Throwable ignored) { ad2 = Double.MAX_VALUE; }

                boolean los = false;
                try { los = attacker.m_142582_(mob) || mob.m_142582_(attacker); } catch (Throwable ignored) { los = false; }

                // If we can still *see* them or they're within 32 blocks, treat as a real threat.
                // Otherwise ignore lingering damage memory so field revive can proceed.
                if (!los && !(ad2 <= (32.0D * 32.0D))) {
                    threatActive = false;
                }
            }
        } catch (Throwable ignored) {
            threatActive = false;
        }

        if (threatActive) {
            try {
                int last = mob.m_21213_();
                // Example: tick 500, last hurt at 470, cooldown 40 gives a gap of 30, which is
                // within the cooldown, so no field revive happens.
                if (mob.f_19797_ - last <= hurtCooldown) return false;
            } catch (Throwable ignored) {}
        }
    }

    int teamId = 0;
    try { teamId = TeamManager.getTeamId(mob.m_20148_()); } catch (Throwable ignored) { teamId = 0; }
    // A mob with no team (id 0 or less) never takes field revive. sendCoverPos uses the same rule.
    if (teamId <= 0) return false;

    if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
    AABB box = mob.m_20191_().m_82400_(acquire);

    boolean useTickCache = false;
    try {
        useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
    } catch (Throwable ignored) {
        useTickCache = false;
    }

    List<? extends LivingEntity> living;
    if (useTickCache) {
        living = TickEntityQueryCache.getLiving(level, mob.m_20182_(), acquire, 16, 512);
    } else {
        living = level.m_6443_(Mob.class, box, e -> e != null && e.m_6084_() && e != mob);
    }

    for (LivingEntity le : living) {
        if (!(le instanceof Mob other)) continue;
        if (other == mob) continue;
        if (!other.m_6084_()) continue;
        // The cache is queried by centre and radius, so its results are rechecked against the same
        // box the direct query uses, keeping both paths at the same range.
        if (useTickCache && !other.m_20191_().m_82381_(box)) continue;

        try {
            if (TeamManager.getTeamId(other.m_20148_()) != teamId) continue;
        } catch (Throwable ignored) {
            continue;
        }

        try {
            // A downed teammate cannot help, so it is skipped. If the check fails, the teammate is
            // skipped as well.
            if (DownedManager.isEligible(other) && DownedManager.isDowned(other)) continue;
        } catch (Throwable ignored) {
            continue;
        }

        boolean recentHit = tm_wasRecentlyHurtByThreat(other, teamId, hurtCooldown);
        if (recentHit) continue;

        // The first teammate that passes every filter is enough.
        return true;
    }

    return false;
}


private static boolean tm_wasRecentlyHurtByThreat(Mob m, int teamId, int hurtCooldown) {
    if (m == null) return false;
    if (hurtCooldown <= 0) return false;

    int last;
    try { last = m.m_21213_(); } catch (Throwable ignored) { last = Integer.MIN_VALUE; }
    // Integer.MIN_VALUE marks an unreadable hurt time; subtracting it from a tick count would
    // overflow (100 - MIN_VALUE wraps negative) and falsely pass the cooldown test below.
    if (last == Integer.MIN_VALUE) return false;
    if ((m.f_19797_ - last) > hurtCooldown) return false;

    LivingEntity attacker = null;
    try { attacker = m.m_21188_(); } catch (Throwable ignored) { attacker = null; }
    // A recent hit whose attacker is unknown or dead still counts as hostile, so that teammate is
    // not treated as free to revive.
    if (attacker == null || !attacker.m_6084_()) return true; // treat as threat for safety

    try {
        int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());
        if (attackerTeam == teamId) return false;
        // An allied team counts as friendly only when both ids are set and the alliance is not
        // marked secretly hostile.
        if (teamId != 0 && attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam) && !AllianceManager.isSecretHostile(teamId, attackerTeam)) {
            return false;
        }
        return true;
    } catch (Throwable ignored) {
        return true;
    }
}

    /**
     * Whether we've already reached our persisted cover marker; if so, field revive does not pull us off cover.
     */
    private boolean tm_isAtCoverMarker() {
        try {
            CompoundTag tag = NbtKeys.persistent(mob);
            // Without the flag the stored coordinates are ignored, even when they are present.
            if (!tag.m_128471_("tm_downed_cover_has")) return false;
            double x = tag.m_128459_("tm_downed_cover_x");
            double y = tag.m_128459_("tm_downed_cover_y");
            double z = tag.m_128459_("tm_downed_cover_z");
            Vec3 p = new Vec3(x, y, z);
            // within ~3 blocks
            return mob.m_20182_().m_82557_(p) <= (3.0D * 3.0D);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // =====================================================================
    // WorldBorder safety clamp
    // =====================================================================

    /**
     * Clamp a candidate position to the current level's WorldBorder (XZ only).
     * <p>
     * This is a "hard wall" style clamp that prevents cover/navigation from choosing points beyond the border.
     * If the border is effectively unlimited, this returns the input as-is.
     *
     * @param candidate position from cover finder / cached cover marker / node waypoint
     * @param margin blocks to keep inside the border (prevents selecting the edge itself)
     * @return clamped position (same instance if already valid)
     */
    private Vec3 clampToWorldBorder(Vec3 candidate, double margin) {
        if (candidate == null) return null;

        // Defensive: if something is weird, don't hard-fail navigation.
        if (!(margin > 0.0D) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75D;

        try {
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return candidate;
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0D) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;

            // A huge border is effectively unlimited; don't pay clamp cost when it doesn't matter.
            if (size >= 5.9999967E7D) return candidate;

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;

            // If margin pushes us past center (tiny area), fall back to center-lock.
            if (minX > maxX) {
                double mid = (minX + maxX) * 0.5D;
                minX = maxX = mid;
            }
            if (minZ > maxZ) {
                double mid = (minZ + maxZ) * 0.5D;
                minZ = maxZ = mid;
            }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;

            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            // Y is never changed. The same instance is returned when X and Z already fit.
            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            // Any failure returns the candidate unclamped, so movement continues.
            return candidate;
        }
    }

private void clearCombat() {
        try {
            mob.m_6710_(null);
            mob.m_21561_(false);
        } catch (Throwable ignored) {}

        try {
            if (mob.m_6117_()) {
                mob.m_5810_();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Send this actor's cover position (or its removal) to nearby players of the same team.
     */
    private void sendCoverPos(boolean hasPos, Vec3 pos) {
        if (mob == null) return;
        if (!(mob.m_9236_() instanceof ServerLevel)) return;
        MinecraftServer server = mob.m_9236_().m_7654_();
        if (server == null) return;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        // A removal packet carries zero coordinates, and the hasPos flag tells the two cases
        // apart.
        double x = 0.0D, y = 0.0D, z = 0.0D;
        if (hasPos && pos != null) {
            x = pos.f_82479_;
            y = pos.f_82480_;
            z = pos.f_82481_;
        }

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null) continue;
            try {
                if (TeamManager.getTeamId(sp.m_20148_()) != teamId) continue;
            } catch (Throwable ignored) {
                continue;
            }
            // Only players in the mob's own level receive updates.
            if (sp.m_9236_() != mob.m_9236_()) continue;

            // Distance gate (avoid sending too-far updates)
            try {
                // 128 blocks, compared as the squared distance 16384. If the distance check
                // throws, the packet is still sent.
                if (sp.m_20280_(mob) > (128.0D * 128.0D)) continue;
            } catch (Throwable ignored) {}

            NetworkHandler.sendTo(sp, new S2CDownedCoverPos(mob.m_19879_(), hasPos, x, y, z));
        }
    }
}
