/*
 * Picks a hiding spot for a mob: it samples points on a ring around a search centre, finds ground
 * near each one, and keeps the spot whose sight lines to a threat are blocked and which scores
 * highest. The work is spread over calls. Each call runs at most coverSamplesPerTick samples and
 * returns the best spot found so far, or null. Resumable progress lives in either a per-mob Job
 * held in JOBS or a TeamJob shared through TEAM_JOBS. Team searches use hash-seeded radii so that
 * callers with the same key sample the same points. Finished team results can also be memoised in
 * the Perf cache.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.Perf;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Robust CoverFinder: sample around center, find ground, test reachability and that terrain hides
 * the threat at key heights. Returns candidate position or null.
 */
public final class CoverFinder {
  private CoverFinder() {}
  /**
   * Keyed weakly by mob, so an entry goes away once its mob is no longer strongly referenced
   * elsewhere.
   */
  private static final WeakHashMap<Mob, Job> JOBS = new WeakHashMap<>();
  /**
   * One shared search per TeamKey, so every mob of a team facing the same bucketed threat with the
   * same settings advances a single scan.
   */
  private static final ConcurrentHashMap<TeamKey, TeamJob> TEAM_JOBS = new ConcurrentHashMap<>();
  /**
   * Tick of the last sweep of TEAM_JOBS; limits sweeps to one per 200 ticks.
   */
  private static volatile long TEAM_CLEANUP_LAST_TICK = 0;

  /**
   * Identity of a team search: dimension, team, the already-bucketed threat block, radius bucket,
   * blocking height and sample count.
   */
  private static final class TeamKey {
    final ResourceKey<Level> dim;
    final int teamId;
    final int threatX;
    final int threatY;
    final int threatZ;
    final int radiusBucket;
    final int minH;
    final int maxSamples;

    TeamKey(ResourceKey<Level> dim, int teamId, BlockPos threat, int radiusBucket, int minH, int maxSamples) {
      this.dim = dim;
      this.teamId = teamId;
      this.threatX = threat.m_123341_();
      this.threatY = threat.m_123342_();
      this.threatZ = threat.m_123343_();
      this.radiusBucket = radiusBucket;
      this.minH = minH;
      this.maxSamples = maxSamples;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TeamKey k)) return false;
      if (this.teamId != k.teamId) return false;
      if (this.threatX != k.threatX) return false;
      if (this.threatY != k.threatY) return false;
      if (this.threatZ != k.threatZ) return false;
      if (this.radiusBucket != k.radiusBucket) return false;
      if (this.minH != k.minH) return false;
      if (this.maxSamples != k.maxSamples) return false;
      // dim is the only field that may be null; two null dims count as equal.
      return this.dim == null ? k.dim == null : this.dim.equals(k.dim);
    }

    @Override
    public int hashCode() {
      // Mixes the same fields equals compares, so keys that are equal always hash equal.
      int h = 1;
      h = 31 * h + (dim == null ? 0 : dim.hashCode());
      h = 31 * h + teamId;
      h = 31 * h + threatX;
      h = 31 * h + threatY;
      h = 31 * h + threatZ;
      h = 31 * h + radiusBucket;
      h = 31 * h + minH;
      h = 31 * h + maxSamples;
      return h;
    }
  }

  /**
   * Progress of a shared scan: i is the next sample index, and best/bestScore/bestDist is the
   * leader so far. seed fixes the per-sample radius jitter.
   */
  private static final class TeamJob {
    Vec3 center;
    Vec3 threat;
    double radius;
    int minH;
    int maxSamples;
    int i;
    Vec3 best;
    int bestScore;
    double bestDist;
    long lastTick;
    long seed;
  }

  /**
   * Same progress record as TeamJob but for one mob; radii come from the mob's own random source,
   * so no seed is kept.
   */
  private static final class Job {
    Vec3 center;
    Vec3 threat;
    double radius;
    int minH;
    int maxSamples;
    int i;
    Vec3 best;
    int bestScore;
    double bestDist;
    long lastTick;
  }

  /**
   * Advances this mob's scan by up to the per-tick budget and returns its current best, which
   * stays null until a sample passes every test.
   */
  public static Vec3 findCover(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
    Level lvl = mob.m_9236_();
    RandomSource rand = mob.m_217043_();
    // With no level, now stays 0, so the elapsed-tick reset check compares against 0.
    long now = (lvl != null) ? lvl.m_46467_() : 0L;

    Job job = JOBS.get(mob);
    boolean reset = false;
    if (job == null) {
      reset = true;
    } else {
      double dc = job.center == null ? Double.MAX_VALUE : job.center.m_82557_(searchCenter);
      double dt = job.threat == null ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
      // The scan restarts when centre or threat moves by an m_82557_ value above 1.0, any setting
      // changes, or the job has been idle more than 40 ticks. Otherwise partial progress is
      // reused.
      if (dc > 1.0 || dt > 1.0 || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != maxSamples || (now - job.lastTick) > 40) {
        reset = true;
      }
    }

    if (reset) {
      job = new Job();
      job.center = searchCenter;
      job.threat = threatPos;
      job.radius = radius;
      job.minH = minBlockingHeight;
      // Clamped to at least 1 so the angle division below never divides by zero.
      job.maxSamples = Math.max(1, maxSamples);
      job.i = 0;
      job.best = null;
      job.bestScore = Integer.MIN_VALUE;
      job.bestDist = Double.MAX_VALUE;
      JOBS.put(mob, job);
    }

    int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
    int processed = 0;

    // A skipped sample still uses up budget and index. For example, 16 samples with a budget of 4
    // take 4 calls to finish.
    while (processed < budget && job.i < job.maxSamples) {
      int i = job.i++;
      processed++;

      // Samples are evenly spaced in angle. With maxSamples 8, i=2 gives a quarter turn (pi/2).
      double ang = ((double)i / (double)job.maxSamples) * Math.PI * 2.0;
      // Radius is jittered into [0.6, 1.0) of job.radius; with radius 10 and a draw of 0.5, r is
      // 8.
      double r = job.radius * (0.6 + 0.4 * rand.m_188500_());
      double cx = job.center.f_82479_ + Math.cos(ang) * r;
      double cz = job.center.f_82481_ + Math.sin(ang) * r;
      BlockPos base = BlockPos.m_274561_(cx, job.center.f_82480_, cz);

      BlockPos ground = findGround(lvl, base);
      if (ground == null) continue;
      Vec3 center = Vec3.m_82539_(ground.m_7494_());

      // A refused path attempt skips the sample without retrying it on this pass.
      if (!PathTaskScheduler.tryConsumePathAttempt(lvl)) continue;
      if (mob.m_21573_().m_7864_(ground, 0) == null) continue;

      double dx = job.threat.f_82479_ - center.f_82479_;
      double dz = job.threat.f_82481_ - center.f_82481_;
      // The horizontal axis with the larger gap to the threat picks the primary side. For example,
      // dx=5, dz=-3 gives EAST.
      Direction primary = (Math.abs(dx) >= Math.abs(dz)) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
      // Primary first, then two other sides, then the opposite one; all four are tested and the
      // score decides.
      Direction[] fronts = new Direction[]{primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_()};

      int localBestScore = Integer.MIN_VALUE;
      Vec3 localBestPos = null;

      for (Direction d : fronts) {
        BlockPos front = ground.m_121945_(d);
        boolean frontSolid = !lvl.m_8055_(front).m_60795_();
        boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
        // A side needs a non-m_60795_ block at foot or head height in front of the ground block to
        // count as cover.
        if (!(frontSolid || frontHeadSolid)) continue;
        double offX = d.m_122429_() * 0.35;
        double offZ = d.m_122431_() * 0.35;
        // Shifts the hide point 0.35 away from that front block, scaling d's step components by
        // 0.35 and subtracting them.
        Vec3 hideAt = new Vec3(center.f_82479_ - offX, center.f_82480_, center.f_82481_ - offZ);

        // Rejected unless rays to the threat are blocked at feet, body centre and eye height
        // alike.
        if (!occludedAllHeights(mob, lvl, hideAt, job.threat)) continue;

        // Base 9, plus 2 each for a solid foot block, a solid head block and being the primary
        // side, so at most 15 before the optional terms.
        int score = 0;
        score += 9;
        if (frontSolid) score += 2;
        if (frontHeadSolid) score += 2;
        if (d == primary) score += 2;
        
        // Ambush angle checking: check multiple angles
        if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
          int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
          score += blockedAngles * 3; // More blocked angles = better cover
        }
        
        // Prefer locations with more enclosed surroundings (better ambush spots)
        if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
          // Depends only on ground, so this bonus is the same for all four sides of a sample.
          int enclosedSides = countEnclosedSides(lvl, ground);
          if (enclosedSides >= 3) score += 4; // Very enclosed = good ambush spot
          else if (enclosedSides == 2) score += 2;
        }
        
        if (TeamConfig.COMMON.enableMalice.get()) {
          double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
          // A malice penalty of 1.2 rounds to 5 points off.
          score -= (int) Math.round(mal * 4.0);
        }

        if (score > localBestScore) {
          localBestScore = score;
          localBestPos = hideAt;
        }
      }

      if (localBestPos != null) {
        double d = localBestPos.m_82554_(job.center);
        // Higher score wins across samples. On a tie, the spot nearer job.center (by m_82554_)
        // wins.
        if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
          job.bestScore = localBestScore;
          job.bestDist = d;
          job.best = localBestPos;
        }
      }
    }

    // Stamped after the batch so the idle-timeout check measures time since the last call.
    job.lastTick = now;
    return job.best;
  }

  /**
   * Team-shared (mob-agnostic) cover finder with optional memoization via {@link com.example.teammanagement.perf.Perf}.
   *
   * <p>The cache is keyed by (dimension, team, quantized threat pos, radius bucket, blocking height, sample count).</p>
   */
  public static Vec3 findCoverForTeam(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
    // Missing centre or threat falls back to the mob's own position; if that also fails, no search
    // is done.
    if (mob == null) return null;
    if (searchCenter == null) {
      try { searchCenter = mob.m_20182_(); } catch (Throwable ignored) { searchCenter = null; }
    }
    if (threatPos == null) {
      try { threatPos = mob.m_20182_(); } catch (Throwable ignored) { threatPos = null; }
    }
    if (searchCenter == null || threatPos == null) return null;
    // teamId 0 or below takes the per-mob path and never touches TEAM_JOBS or the cache.
    if (teamId <= 0) {
      // Per-mob search for mobs without a team.
      return findCover(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
    }

    Level lvl = mob.m_9236_();
    if (lvl == null) return null;
    final long now = lvl.m_46467_();

        // Periodic cleanup of stale team jobs.
        try {
            // The sweep only runs once the map holds more than 256 jobs. It then drops jobs idle
            // over 600 ticks, and any null value.
            if (TEAM_JOBS.size() > 256 && (now - TEAM_CLEANUP_LAST_TICK) > 200) {
                TEAM_CLEANUP_LAST_TICK = now;
                Iterator<Map.Entry<TeamKey, TeamJob>> it = TEAM_JOBS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<TeamKey, TeamJob> e = it.next();
                    TeamJob j = e.getValue();
                    if (j == null) { it.remove(); continue; }
                    if ((now - j.lastTick) > 600) { // 30s
                        it.remove();
                    }
                }
            }
        } catch (Throwable ignored) {}
    ResourceKey<Level> dim = lvl.m_46472_();
    BlockPos threatBlockRaw = BlockPos.m_274446_(threatPos);
        int threatBucket = 1;
        try {
      if (TeamConfig.COMMON.perfEnabled.get()) {
        threatBucket = TeamConfig.COMMON.perfCoverThreatBucketBlocks.get();
      }
        } catch (Throwable ignored) {
            threatBucket = 1;
        }
        threatBucket = Math.max(1, threatBucket);
        BlockPos threatBlock = threatBlockRaw;
        // Snaps the threat block down to a multiple of the bucket size. With bucket 4, x=-5 gives
        // floorDiv -2, so x=-8; floorDiv keeps negative coordinates rounding downward.
        if (threatBucket > 1) {
            int bx = Math.floorDiv(threatBlockRaw.m_123341_(), threatBucket) * threatBucket;
            int by = Math.floorDiv(threatBlockRaw.m_123342_(), threatBucket) * threatBucket;
            int bz = Math.floorDiv(threatBlockRaw.m_123343_(), threatBucket) * threatBucket;
            threatBlock = new BlockPos(bx, by, bz);
        }
    // Quarter-block radius bucket: radius 2.6 gives round(10.4) = 10, never below 1.
    int rb = (int) Math.max(1, Math.round(radius * 4.0));
    int ms = Math.max(1, maxSamples);
    TeamKey key = new TeamKey(dim, teamId, threatBlock, rb, minBlockingHeight, ms);

    // Optional Perf cache (best-position memoization)
    boolean doCache = false;
    int ttlTicks = 0;
    int maxEntries = 0;
    try {
      if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfCoverCacheEnabled.get()) {
        ttlTicks = TeamConfig.COMMON.perfCoverCacheTtlTicks.get();
        maxEntries = TeamConfig.COMMON.perfCoverCacheMaxEntries.get();
        // Caching needs both perf switches on and a positive TTL.
        doCache = ttlTicks > 0;
      }
    } catch (Throwable ignored) { doCache = false; }

    TeamJob job = TEAM_JOBS.get(key);
    boolean reset = false;
    if (job == null) {
      reset = true;
    } else {
      double dt = job.threat == null ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
            // The threat may drift an m_82557_ value of 9.0 before a restart. With bucket 4 the
            // limit widens to max(9, 4*4*2) = 32, so drift inside one bucket does not restart the
            // scan.
            double dtThresh = 9.0;
            if (threatBucket > 1) {
                dtThresh = Math.max(dtThresh, (double) threatBucket * (double) threatBucket * 2.0);
            }
            // A shared job tolerates 80 idle ticks, twice the per-mob limit.
            if (dt > dtThresh || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != ms || (now - job.lastTick) > 80) {
        reset = true;
      }
    }

    // The cache is consulted only when a fresh scan would start, so a job already in progress
    // keeps scanning rather than returning a cached spot.
    if (reset && doCache) {
      try {
        // Built from the same values as TeamKey, so cache entries and shared jobs line up one to
        // one.
        String cacheKey = String.valueOf(dim.m_135782_()) + ":" + teamId + ":" +
            threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_() + ":" +
            rb + ":" + minBlockingHeight + ":" + ms;
        // The supplier yields null, and a null result falls through to starting a new scan.
        Vec3 cached = Perf.cacheGet("cover_best_team", cacheKey, ttlTicks, maxEntries, () -> null);
        if (cached != null) return cached;
      } catch (Throwable ignored) {}
    }

    if (reset) {
      job = new TeamJob();
      job.center = searchCenter;
      job.threat = threatPos;
      job.radius = radius;
      job.minH = minBlockingHeight;
      job.maxSamples = ms;
      job.i = 0;
      job.best = null;
      job.bestScore = Integer.MIN_VALUE;
      job.bestDist = Double.MAX_VALUE;
      // Folds each key field into a seed, so equal keys always give the same sequence of sampling
      // radii.
      long seed = 1469598103934665603L;
      seed ^= (long) teamId * 1099511628211L;
      seed ^= (long) threatBlock.m_123341_() * 1099511628211L;
      seed ^= (long) threatBlock.m_123342_() * 1099511628211L;
      seed ^= (long) threatBlock.m_123343_() * 1099511628211L;
      seed ^= (long) rb * 1099511628211L;
      seed ^= (long) minBlockingHeight * 1099511628211L;
      seed ^= (long) ms * 1099511628211L;
      job.seed = seed;
      TEAM_JOBS.put(key, job);
    }

    // Keep job target somewhat more stable for memoization, but still adapt.
    if (job.center == null) {
      job.center = searchCenter;
    } else if (searchCenter != null) {
      // Moves a quarter of the way toward the caller's centre each call. For example, an old x of
      // 0 and a new x of 8 give 2. Right after a reset the two are equal, so nothing changes.
      job.center = new Vec3(
          job.center.f_82479_ * 0.75 + searchCenter.f_82479_ * 0.25,
          job.center.f_82480_ * 0.75 + searchCenter.f_82480_ * 0.25,
          job.center.f_82481_ * 0.75 + searchCenter.f_82481_ * 0.25
      );
    }
    if (job.threat == null) {
      job.threat = threatPos;
    } else if (threatPos != null) {
      // The threat is smoothed the same way, so reported threat positions from different mobs pull
      // the shared job gradually.
      job.threat = new Vec3(
          job.threat.f_82479_ * 0.75 + threatPos.f_82479_ * 0.25,
          job.threat.f_82480_ * 0.75 + threatPos.f_82480_ * 0.25,
          job.threat.f_82481_ * 0.75 + threatPos.f_82481_ * 0.25
      );
    }

    int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
    int processed = 0;

    while (processed < budget && job.i < job.maxSamples) {
      int i = job.i++;
      processed++;

      double ang = ((double)i / (double)job.maxSamples) * Math.PI * 2.0;
      // Replaces the mob's random draw so every team member jitters sample i identically.
      double u = tm_hash01(job.seed, i); // deterministic per team context
      double r = job.radius * (0.6 + 0.4 * u);
      double cx = job.center.f_82479_ + Math.cos(ang) * r;
      double cz = job.center.f_82481_ + Math.sin(ang) * r;
      BlockPos base = BlockPos.m_274561_(cx, job.center.f_82480_, cz);

      BlockPos ground = findGround(lvl, base);
      if (ground == null) continue;
      Vec3 center = Vec3.m_82539_(ground.m_7494_());

      if (!PathTaskScheduler.tryConsumePathAttempt(lvl)) continue;
      // Reachability is tested with the calling mob's navigation, so which mob calls affects which
      // samples pass.
      if (mob.m_21573_().m_7864_(ground, 0) == null) continue;

      double dx = job.threat.f_82479_ - center.f_82479_;
      double dz = job.threat.f_82481_ - center.f_82481_;
      Direction primary = (Math.abs(dx) >= Math.abs(dz)) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
      Direction[] fronts = new Direction[]{primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_()};

      int localBestScore = Integer.MIN_VALUE;
      Vec3 localBestPos = null;

      for (Direction d : fronts) {
        BlockPos front = ground.m_121945_(d);
        boolean frontSolid = !lvl.m_8055_(front).m_60795_();
        boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
        if (!(frontSolid || frontHeadSolid)) continue;
        double offX = d.m_122429_() * 0.35;
        double offZ = d.m_122431_() * 0.35;
        Vec3 hideAt = new Vec3(center.f_82479_ - offX, center.f_82480_, center.f_82481_ - offZ);

        if (!occludedAllHeights(mob, lvl, hideAt, job.threat)) continue;

        int score = 0;
        score += 9;
        if (frontSolid) score += 2;
        if (frontHeadSolid) score += 2;
        if (d == primary) score += 2;
        if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
          int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
          score += blockedAngles * 3;
        }

        if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
          int enclosedSides = countEnclosedSides(lvl, ground);
          if (enclosedSides >= 3) score += 4;
          else if (enclosedSides == 2) score += 2;
        }

        if (TeamConfig.COMMON.enableMalice.get()) {
          double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
          score -= (int) Math.round(mal * 4.0);
        }

        if (score > localBestScore) {
          localBestScore = score;
          localBestPos = hideAt;
        }
      }

      if (localBestPos != null) {
        double d = localBestPos.m_82554_(job.center);
        if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
          job.bestScore = localBestScore;
          job.bestDist = d;
          job.best = localBestPos;
        }
      }
    }

    job.lastTick = now;
    Vec3 out = job.best;

    // Stored only once the whole ring has been scanned and a spot was found, so partial results
    // never enter the cache.
    if (doCache && out != null && job.i >= job.maxSamples) {
      try {
        String cacheKey = String.valueOf(dim.m_135782_()) + ":" + teamId + ":" +
            threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_() + ":" +
            rb + ":" + minBlockingHeight + ":" + ms;
        Perf.cachePut("cover_best_team", cacheKey, ttlTicks, maxEntries, out);
      } catch (Throwable ignored) {}
    }

    return out;
  }

  /**
   * Turns seed plus index into a double in [0, 1) by scrambling with multiply and xor-shift steps.
   * It then keeps the top 53 bits and divides by 2^53.
   */
  private static double tm_hash01(long seed, int i) {
    long x = seed + (long) i * -7046029254386353131L;
    x ^= (x >>> 30);
    x *= -4658895280553007687L;
    x ^= (x >>> 27);
    x *= -7723592293110705685L;
    x ^= (x >>> 31);
    long mantissa = (x >>> 11) & ((1L << 53) - 1L);
    return mantissa / (double) (1L << 53);
  }

  /**
   * Looks down first, from start's own row through 7 rows below, then up 1 to 7 rows. It returns
   * the first block failing m_60795_ whose block above passes it, or null.
   */
  private static BlockPos findGround(Level lvl, BlockPos start) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
    int yMin = lvl.m_141937_();
    int yMax = lvl.m_151558_();

    for (int dy = 0; dy < 8; dy++) {
      int y = start.m_123342_() - dy;
      // Stops that direction at the level limits from m_141937_ and m_151558_, excluding the
      // limits themselves.
      if (y <= yMin || y >= yMax) break;
      pos.m_142448_(y);
      if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) {
        // Returned via m_7949_ rather than handing out the reused mutable pos.
        return pos.m_7949_();
      }
    }
    for (int dy = 1; dy < 8; dy++) {
      int y = start.m_123342_() + dy;
      if (y <= yMin || y >= yMax) break;
      pos.m_142448_(y);
      if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) {
        return pos.m_7949_();
      }
    }
    return null;
  }

  private static boolean occludedAllHeights(Mob mob, Level lvl, Vec3 from, Vec3 to) {
    // Eye height is at least 0.2. The body-centre height is half the m_20206_ value plus 0.1,
    // clamped to [0.6, 1.2]; for 1.8 that is 1.0.
    double eye = Math.max(0.2, mob.m_20192_());
    double center = Math.max(0.6, Math.min(1.2, mob.m_20206_() * 0.5 + 0.1));
    double feet = 0.2;
    // Short-circuits, so the first clear sight line ends the check without casting the rest.
    return blockedAtHeight(lvl, from, to, feet)
        && blockedAtHeight(lvl, from, to, center)
        && blockedAtHeight(lvl, from, to, eye);
  }

  /**
   * Raises both endpoints by h and casts a collider ray that ignores fluids. Only a block hit
   * counts as blocked.
   */
  private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h) {
    Vec3 f = from.m_82520_(0, h, 0);
    Vec3 t = to.m_82520_(0, h, 0);
    BlockHitResult hit = lvl.m_45547_(new ClipContext(f, t, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
    return hit.m_6662_() == HitResult.Type.BLOCK;
  }
  
  /**
   * Counts how many directions around the cover position (relative to the direction of the threat)
   * have terrain blocking line of sight within a short distance.
   * More blocked angles = better ambush spot.
   */
  private static int countBlockedAngles(Level lvl, Vec3 hidePos, Vec3 threatPos, Mob mob) {
    int blockedCount = 0;
    // Five directions fanned across 180 degrees around the threat direction; the result ranges 0
    // to 5.
    double[] angleOffsets = {
      0.0,           // Direct line
      Math.PI / 4,   // +45 degrees
      -Math.PI / 4,  // -45 degrees
      Math.PI / 2,   // +90 degrees
      -Math.PI / 2   // -90 degrees
    };
    
    // Test visibility from the hide position to points around it, rotated from the threat direction
    double offsetDist = 3.0; // Check radius around hide position
    for (double angleOffset : angleOffsets) {
      // Calculate angle from hide position to threat
      double dx = threatPos.f_82479_ - hidePos.f_82479_;
      double dz = threatPos.f_82481_ - hidePos.f_82481_;
      double baseAngle = Math.atan2(dz, dx);
      double testAngle = baseAngle + angleOffset;
      
      // Create a test position around the hide position at the threat's height
      Vec3 testThreatPos = new Vec3(
        hidePos.f_82479_ + Math.cos(testAngle) * offsetDist,
        threatPos.f_82480_,
        hidePos.f_82481_ + Math.sin(testAngle) * offsetDist
      );
      
      if (occludedAllHeights(mob, lvl, hidePos, testThreatPos)) {
        blockedCount++;
      }
    }
    
    return blockedCount;
  }
  
  /**
   * Counts how many sides around a ground position have blocks (walls) that provide enclosure.
   * More enclosed = better ambush spot.
   */
  private static int countEnclosedSides(Level lvl, BlockPos ground) {
    int enclosedCount = 0;
    // The result ranges 0 to 4; the calling search adds 4 for three or more enclosed sides, 2 for
    // exactly two, and nothing otherwise.
    Direction[] horizontalDirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    
    for (Direction dir : horizontalDirs) {
      BlockPos adjacent = ground.m_121945_(dir);
      // Check if there's a wall/block at head or foot level
      if (!lvl.m_8055_(adjacent).m_60795_() || !lvl.m_8055_(adjacent.m_7494_()).m_60795_()) {
        enclosedCount++;
      }
    }
    
    return enclosedCount;
  }
}
