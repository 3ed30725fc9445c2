/*
 * Runs once per server tick over the server's player list and, for each team member that
 * PlayerReviveCompat reports as bleeding, picks one cover point, stores it in that player's
 * persistent NBT and sends it to that player as an S2CDownedCoverPos at most every 10 ticks.
 * findCoverForPlayer chooses the point by sampling a ring around the player, dropping samples
 * toward the threat and scoring the rest by raycasts. clampToWorldBorder keeps the point inside
 * the border. When a player has no team, stops bleeding or has no usable point,
 * clearMarkerIfNeeded withdraws the marker and resets the record in COVERS.
 */
package com.example.teammanagement.compat;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.NbtKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side: while a team member is bleeding out, pick a nearby "cover" position
 * and send it to that player for on-screen guidance.
 */
public final class BleedingCoverManager {

    /**
     * Per-player record: hasPos with x, y, z is the chosen point, sent records whether a marker
     * was sent to the client, and lastSendTick throttles resends.
     */
    private static final class Cover {
        long lastComputeTick;
        long lastSendTick;
        boolean sent;
        boolean anchored;
        boolean hasPos;
        double x, y, z;
        UUID lastThreat;
    }

    private static final Map<UUID, Cover> COVERS = new HashMap<>();

    private BleedingCoverManager() {}

    public static void clear() {
        COVERS.clear();
    }

    /** Call from server tick. */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null) continue;
            if (!sp.m_6084_() || sp.m_5833_() || sp.m_7500_()) continue;
            int teamId;
            try {
                // Any failure in the team lookup is treated as team 0, which the check below
                // handles as no team.
                teamId = TeamManager.getTeamId(sp.m_20148_());
            } catch (Throwable ignored) {
                teamId = 0;
            }
            // Non-team players take this path every tick; clearMarkerIfNeeded sends a packet only
            // while a marker is flagged as sent, so removal messages are not repeated.
            if (teamId <= 0) {
                clearMarkerIfNeeded(sp);
                continue;
            }

            // Only bleeding players get a cover marker.
            if (!PlayerReviveCompat.isPlayerBleeding(sp)) {
                clearMarkerIfNeeded(sp);
                continue;
            }

            // The record is created on a player's first bleeding tick and kept afterwards;
            // clearMarkerIfNeeded resets it rather than removing it.
            Cover c = COVERS.computeIfAbsent(sp.m_20148_(), k -> new Cover());

            LivingEntity threat = null;
            try {
                threat = sp.m_21188_();
                // A threat that fails this check is ignored, as is any exception while reading it,
                // leaving threat null.
                if (threat != null && !threat.m_6084_()) threat = null;
            } catch (Throwable ignored) {
                threat = null;
            }

            UUID threatId = (threat != null) ? threat.m_20148_() : null;

            // Evaluate the current cover.
            boolean hasCover = c.hasPos;
            boolean threatChanged = false;
            if (threatId != null) {
                threatChanged = (c.lastThreat == null) || (!c.lastThreat.equals(threatId));
            }

            boolean reached = false;
            boolean farAway = false;
            if (hasCover) {
                try {
                    // The stored point is re-clamped every tick, so if the border's bounds change
                    // it is pulled back inside, 0.75 from the edge.
                    Vec3 clamped = clampToWorldBorder(sp.m_9236_(), new Vec3(c.x, c.y, c.z), 0.75D);
                    if (clamped != null) {
                        c.x = clamped.f_82479_;
                        c.y = clamped.f_82480_;
                        c.z = clamped.f_82481_;
                    }
                    Vec3 cur = sp.m_20182_();
                    Vec3 cover = new Vec3(c.x, c.y, c.z);
                    double d2 = cur.m_82557_(cover);
                    reached = d2 <= (2.0D * 2.0D);       // reached cover
                    farAway = d2 >= (24.0D * 24.0D);     // far away
                } catch (Throwable ignored) {
                    reached = false;
                    farAway = false;
                }
            }

            // Mark the cover as anchored once the player reaches it.
            if (reached && hasCover) {
                c.anchored = true;
            }
            // A cover position is only computed while none is set.
            boolean needRecompute = !hasCover;
            if (needRecompute) {
                c.lastComputeTick = now;
                if (threatId != null) c.lastThreat = threatId;
            }

            if (needRecompute) {
                Vec3 threatPos;
                if (threat != null) {
                    threatPos = threat.m_20182_();
                } else {
                    // Without a live threat, the player's position offset by the vector in look
                    // scaled by 4 is used as the threat position.
                    Vec3 look = sp.m_20154_();
                    threatPos = sp.m_20182_().m_82546_(look.m_82490_(4.0D));
                }

                // search radius: 8 blocks around player, 24 samples
                Vec3 found = findCoverForPlayer(sp, threatPos, 8.0D, 24);
                // If no sample qualifies, hasPos stays false, the marker is cleared below and the
                // search runs again next tick.
                if (found != null) {
                    found = clampToWorldBorder(sp.m_9236_(), found, 0.75D);
                    c.hasPos = true;
                    c.x = found.f_82479_;
                    c.y = found.f_82480_;
                    c.z = found.f_82481_;
                }
            }

            hasCover = c.hasPos;
            if (!hasCover) {
                clearMarkerIfNeeded(sp);
                continue;
            }

            // persist cover pos on the player
            try {
                CompoundTag tag = NbtKeys.persistent(sp);
                tag.m_128379_("tm_bleed_cover_has", true);
                tag.m_128347_("tm_bleed_cover_x", c.x);
                tag.m_128347_("tm_bleed_cover_y", c.y);
                tag.m_128347_("tm_bleed_cover_z", c.z);
            } catch (Throwable ignored) {
            }

            // Resend the marker to the downed player at low frequency.
            if (now - c.lastSendTick >= 10L) { // 0.5s
                c.lastSendTick = now;
                NetworkHandler.sendTo(sp,
                        new S2CDownedCoverPos(sp.m_19879_(), true, c.x, c.y, c.z));
                // Mark that a cover marker exists so we can clear it when bleeding ends.
                c.sent = true;
            }
        }
    }

    /**
     * The removal packet is sent only while sent is true, but the NBT keys are erased on every
     * call; position state is reset so the next bleeding tick computes a fresh point.
     */
    private static void clearMarkerIfNeeded(ServerPlayer sp) {
        if (sp == null) return;
        Cover c = COVERS.get(sp.m_20148_());
        if (c != null && c.sent) {
            try {
                NetworkHandler.sendTo(sp,
                        new S2CDownedCoverPos(sp.m_19879_(), false, 0, 0, 0));
            } catch (Throwable ignored) {}
            c.sent = false;
        }

        // clear persisted coords
        try {
            CompoundTag tag = NbtKeys.persistent(sp);
            tag.m_128379_("tm_bleed_cover_has", false);
            tag.m_128473_("tm_bleed_cover_x");
            tag.m_128473_("tm_bleed_cover_y");
            tag.m_128473_("tm_bleed_cover_z");
        } catch (Throwable ignored) {}

        if (c != null) {
            c.hasPos = false;
            c.anchored = false;
            c.x = c.y = c.z = 0;
            c.lastThreat = null;
        }
    }

    /**
     * Returns the best-scoring sample, or null only when no sample survives the ground and
     * direction filters, since bestScore starts at Integer.MIN_VALUE and any score beats it.
     */
    private static Vec3 findCoverForPlayer(Player player, Vec3 threatPos, double radius, int maxSamples) {
        Level lvl = player.m_9236_();
        Vec3 center = player.m_20182_();

        Vec3 toThreat = threatPos.m_82546_(center);
        Vec3 toThreatHoriz = new Vec3(toThreat.f_82479_, 0.0D, toThreat.f_82481_);

        int bestScore = Integer.MIN_VALUE;
        double bestDist = Double.MAX_VALUE;
        Vec3 best = null;

        long salt = 0L;
        try {
            // The salt comes from the player's UUID, so one player always gets the same sample
            // pattern.
            salt = player.m_20148_().getLeastSignificantBits() ^ player.m_20148_().getMostSignificantBits();
        } catch (Throwable ignored) {
            salt = 0L;
        }

        int samples = Math.max(1, maxSamples);
        for (int i = 0; i < samples; i++) {
            // golden-angle spiral with a per-player offset; deterministic radius jitter in [0,1]
            double ang = i * 2.3999632297286535D + (salt & 0xFFFFL) / 65535.0D * Math.PI * 2.0D;
            long mix = salt * 6364136223846793005L ^ (i * 1442695040888963407L);
            double frac = ((mix >>> 40) & 0xFFFFF) / 1048575.0D;
            // Sample radius ranges from 0.65r to r; with r = 8 the samples fall between 5.2 and 8
            // blocks horizontally from the player.
            double r = radius * (0.65D + 0.35D * frac);
            double cx = center.f_82479_ + Math.cos(ang) * r;
            double cz = center.f_82481_ + Math.sin(ang) * r;
            BlockPos base = BlockPos.m_274561_(cx, center.f_82480_, cz);

            // snap to ground-ish
            BlockPos ground = findGround(lvl, base);
            if (ground == null) continue;
            if (!lvl.m_8055_(ground.m_7494_()).m_60795_()) continue;
            Vec3 cand = Vec3.m_82539_(ground.m_7494_());

            // Prefer points not in the same threat direction (to avoid running straight at the attacker).
            Vec3 away = cand.m_82546_(center);
            Vec3 awayHoriz = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            // Only horizontal directions count, and the filter is skipped when either vector is
            // near zero length. Example: a sample straight toward the threat has dot 1 and is
            // dropped; one at right angles has dot 0 and is kept.
            if (toThreatHoriz.m_82556_() > 1.0E-6D && awayHoriz.m_82556_() > 1.0E-6D) {
                double dot = toThreatHoriz.m_82541_().m_82526_(awayHoriz.m_82541_());
                if (dot > 0.20D) continue; // basically ~78° max from threat axis
            }

            // Score by how well it blocks the threat view
            int blocked = 0;
            if (blockedAtHeight(lvl, cand, threatPos, 0.20D, player)) blocked++;
            if (blockedAtHeight(lvl, cand, threatPos, 1.00D, player)) blocked++;
            double eye = Math.max(0.2D, player.m_20192_());
            if (blockedAtHeight(lvl, cand, threatPos, eye, player)) blocked++;

            // Scores for 0, 1, 2 and 3 blocked rays are 0, 6, 16 and 28; equal scores go to the
            // sample with the smaller dist.
            int score = blocked * 6;
            double dist = cand.m_82557_(center);
            // Slightly prefer "fully blocked" rather than "barely blocked"
            if (blocked >= 2) score += 4;
            if (blocked >= 3) score += 6;

            if (score > bestScore || (score == bestScore && dist < bestDist)) {
                bestScore = score;
                bestDist = dist;
                best = cand;
            }
        }

        return best;
    }

    /**
     * Scans downward from start over ten positions (dy 0 to 9), then upward over nine, returning
     * the first position whose block fails the m_60795_ test while the block above passes it; each
     * scan stops early at the level's height bounds.
     */
    private static BlockPos findGround(Level lvl, BlockPos start) {
        // search up to 9 blocks down, then up to 9 blocks up
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_();

        for (int dy = 0; dy < 10; dy++) {
            int y = start.m_123342_() - dy;
            if (y <= yMin || y >= yMax) break;
            p.m_142448_(y);
            if (!lvl.m_8055_(p).m_60795_() && lvl.m_8055_(p.m_7494_()).m_60795_()) return p.m_7949_();
        }
        for (int dy = 1; dy < 10; dy++) {
            int y = start.m_123342_() + dy;
            if (y <= yMin || y >= yMax) break;
            p.m_142448_(y);
            if (!lvl.m_8055_(p).m_60795_() && lvl.m_8055_(p.m_7494_()).m_60795_()) return p.m_7949_();
        }
        return null;
    }

    /**
     * Both ends are raised by the same h, so the ray runs parallel to the sample-to-threat line;
     * it counts as blocked when it hits a block's collision shape, with fluids ignored.
     */
    private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h, Player player) {
        Vec3 f = from.m_82520_(0, h, 0);
        Vec3 t = to.m_82520_(0, h, 0);
        BlockHitResult hit = lvl.m_45547_(new ClipContext(
                f,
                t,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Returns the candidate unchanged when there is nothing to clamp against or when any step
     * throws, so a non-null candidate never yields null.
     */
    private static Vec3 clampToWorldBorder(Level level, Vec3 candidate, double margin) {
        if (candidate == null) return null;
        if (level == null || level.m_5776_()) return candidate;
        if (!(level instanceof ServerLevel sl)) return candidate;

        if (!(margin > 0.0D) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75D;
        try {
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0D) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            // vanilla "infinite" border is represented by the max size value
            if (size >= 59999967.0D) return candidate;

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            // When the border is narrower than twice the margin, the axis collapses to the
            // midpoint of the border's bounds.
            if (minX > maxX) { double mid = (minX + maxX) * 0.5D; minX = mid; maxX = mid; }
            if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5D; minZ = mid; maxZ = mid; }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            // Example: border from -10 to 10 on x with margin 0.75 gives [-9.25, 9.25], so x = 12
            // becomes 9.25; y is never changed.
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            return candidate;
        }
    }
}
