/*
 * Tracks short-lived position signals from team members and lets a leader mob pick a target point
 * near an enemy signal that its own team's transmitters can hear. record stores one signal per
 * source id in a shared concurrent map, replacing any earlier one. findTriangulationTarget filters
 * that map by dimension, team relation, age and transmitter range, picks the signal nearest the
 * leader and moves it onto a random ring. tickCleanup prunes expired entries and clears the map
 * whenever the feature is disabled. If a config value cannot be read, a fixed default is used
 * instead.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TeamTriangulationManager {
	private TeamTriangulationManager() {}

	private enum SignalType {
		DIRECTIVE,
		VOICE_CHAT
	}

	/**
	 * Filled once in record and only read afterwards; each new signal is a fresh instance rather
	 * than an edit of the stored one.
	 */
	private static final class Signal {
		private UUID sourceUuid;
		private int sourceTeamId;
		private ResourceKey<Level> dimension;
		private Vec3 pos;
		private long tick;
		private SignalType type;
	}

	/**
	 * Keyed by source id, so a new signal of either type replaces that source's previous one.
	 */
	private static final Map<UUID, Signal> SIGNALS = new ConcurrentHashMap<>();

	/**
	 * Null until the first parse, so the first call always parses, even for an empty string.
	 */
	private static volatile String cachedTagListRaw = null;
	private static volatile Set<String> cachedTagList = Set.of();

	/**
	 * If the switch cannot be read, the whole feature is off.
	 */
	private static boolean enabled() {
		try {
			return TeamConfig.COMMON.triangulationEnabled.get();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Unlike the other two switches, this falls back to true, so directive signals are still
	 * recorded when the setting cannot be read.
	 */
	private static boolean detectDirectiveEnabled() {
		try {
			return TeamConfig.COMMON.triangulationDetectDirective.get();
		} catch (Throwable ignored) {
			return true;
		}
	}

	private static boolean detectVoiceChatEnabled() {
		try {
			return TeamConfig.COMMON.triangulationDetectVoiceChat.get();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * To qualify, the mob needs a positive team id, the configured grant tag in its m_19880_
	 * collection and at least one configured team tag; a blank grant tag means no mob qualifies.
	 */
	public static boolean hasTriangulationAbility(Mob mob) {
		if (!enabled()) return false;
		if (mob == null) return false;
		int teamId = TeamManager.getTeamId(mob.m_20148_());
		if (teamId <= 0) return false;

		String grantTag = null;
		try {
			grantTag = TeamConfig.COMMON.triangulationGrantTag.get();
		} catch (Throwable ignored) {
			grantTag = null;
		}
		boolean hasGrant = false;
		if (grantTag != null && !grantTag.isBlank()) {
			try {
				hasGrant = mob.m_19880_().contains(grantTag);
			} catch (Throwable ignored) {
				hasGrant = false;
			}
		}
		if (!hasGrant) return false;

		boolean hasTeamTag = false;
		for (String t : getTeamTags()) {
			try {
				if (mob.m_19880_().contains(t)) {
					hasTeamTag = true;
					break;
				}
			} catch (Throwable ignored) {
			}
		}
		return hasTeamTag;
	}

	/**
	 * Applies the same tests as hasTriangulationAbility to any living entity; used to decide which
	 * members count as transmitters.
	 */
	private static boolean hasTriangulationTags(LivingEntity entity) {
		if (!enabled()) return false;
		if (entity == null) return false;
		int teamId = TeamManager.getTeamId(entity.m_20148_());
		if (teamId <= 0) return false;

		String grantTag = null;
		try {
			grantTag = TeamConfig.COMMON.triangulationGrantTag.get();
		} catch (Throwable ignored) {
			grantTag = null;
		}
		boolean hasGrant = false;
		if (grantTag != null && !grantTag.isBlank()) {
			try {
				hasGrant = entity.m_19880_().contains(grantTag);
			} catch (Throwable ignored) {
				hasGrant = false;
			}
		}
		if (!hasGrant) return false;

		for (String t : getTeamTags()) {
			try {
				if (entity.m_19880_().contains(t)) return true;
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	/**
	 * Keeps the positions of members that pass m_6084_, have role EDGE, are in a ServerLevel with
	 * the same dimension key as level, and carry the triangulation tags. If a check throws for one
	 * member, only that member is skipped.
	 */
	private static List<Vec3> collectEligibleTransmitters(ServerLevel level, int teamId) {
		if (level == null) return List.of();
		if (teamId <= 0) return List.of();

		List<Vec3> out = new ArrayList<>();
		TeamManager.forEachMemberEntity(teamId, e -> {
			if (e == null) return;
			try {
				if (!e.m_6084_()) return;
			} catch (Throwable ignored) {
				return;
			}
			try {
				if (TeamManager.getRole(e.m_20148_()) != TeamRole.EDGE) return;
			} catch (Throwable ignored) {
				return;
			}
			try {
				if (!(e.m_9236_() instanceof ServerLevel)) return;
				if (e.m_9236_().m_46472_() != level.m_46472_()) return;
			} catch (Throwable ignored) {
				return;
			}
			if (!hasTriangulationTags(e)) return;
			try {
				out.add(e.m_20182_());
			} catch (Throwable ignored) {
			}
		});
		return out;
	}

	public static void recordDirectiveSignal(LivingEntity source) {
		if (!enabled()) return;
		if (!detectDirectiveEnabled()) return;
		record(source, SignalType.DIRECTIVE);
	}

	public static void recordVoiceChatSignal(LivingEntity source) {
		if (!enabled()) return;
		if (!detectVoiceChatEnabled()) return;
		record(source, SignalType.VOICE_CHAT);
	}

	/**
	 * Throttles repeats of the same type: with interval 40 and a stored directive at tick 1000,
	 * another directive at 1030 is dropped (30 < 40), but one at 1040 is stored. A voice-chat
	 * signal at 1010 replaces it because the type differs.
	 */
	private static void record(LivingEntity source, SignalType type) {
		if (source == null) return;
		if (!(source.m_9236_() instanceof ServerLevel)) return;
		int teamId = TeamManager.getTeamId(source.m_20148_());
		if (teamId <= 0) return;
		long now = 0L;
		try {
			now = source.m_9236_().m_46467_();
		} catch (Throwable ignored) {
		}

		// The configured interval is floored to 1, and 40 is used only if the read fails.
		int minInterval = 40;
		try {
			minInterval = Math.max(1, TeamConfig.COMMON.triangulationScanIntervalTicks.get());
		} catch (Throwable ignored) {
		}

		Signal existing = SIGNALS.get(source.m_20148_());
		if (existing != null) {
			try {
				// A time of zero on either side skips the throttle, so such signals are always
				// stored.
				if (existing.type == type && now > 0L && existing.tick > 0L && (now - existing.tick) < minInterval) {
					return;
				}
			} catch (Throwable ignored) {
			}
		}

		Signal s = new Signal();
		s.sourceUuid = source.m_20148_();
		s.sourceTeamId = teamId;
		s.dimension = source.m_9236_().m_46472_();
		s.pos = source.m_20182_();
		s.tick = now;
		s.type = type;
		SIGNALS.put(source.m_20148_(), s);
	}

	@Nullable
	public static Vec3 findTriangulationTarget(ServerLevel level, Mob leaderMob, int teamId, long now, RandomSource rng) {
		// Returns null when the feature is off, no transmitter qualifies or no signal passes every
		// filter.
		if (!enabled()) return null;
		if (level == null || leaderMob == null) return null;
		if (teamId <= 0) return null;

		List<Vec3> transmitters = collectEligibleTransmitters(level, teamId);
		if (transmitters.isEmpty()) return null;

		// These stay at 0.0 only if the config returns 0.0. A read failure gives 96 or 64, and any
		// limit that is not positive makes the check below skip the signal.
		double maxRange = 0.0;
		try {
			maxRange = TeamConfig.COMMON.triangulationDirectiveRange.get();
		} catch (Throwable ignored) {
			maxRange = 96.0;
		}
		double maxRangeVoice = 0.0;
		try {
			maxRangeVoice = TeamConfig.COMMON.triangulationVoiceChatRange.get();
		} catch (Throwable ignored) {
			maxRangeVoice = 64.0;
		}

		long ttl = 400L;
		try {
			ttl = Math.max(1, TeamConfig.COMMON.triangulationSignalTtlTicks.get());
		} catch (Throwable ignored) {
		}

		Signal best = null;
		double bestD2 = Double.POSITIVE_INFINITY;
		for (Signal s : SIGNALS.values()) {
			if (s == null) continue;
			if (s.dimension != level.m_46472_()) continue;
			// Skips the leader's own team and allied teams, unless the ally is also marked
			// secretly hostile.
			if (s.sourceTeamId <= 0 || s.sourceTeamId == teamId) continue;
			if (AllianceManager.isAllied(teamId, s.sourceTeamId) && !AllianceManager.isSecretHostile(teamId, s.sourceTeamId)) continue;
			// A signal stamped with tick zero never expires here.
			if (now > 0L && s.tick > 0L && ttl > 0L && (now - s.tick) > ttl) continue;

			double limit = s.type == SignalType.VOICE_CHAT ? maxRangeVoice : maxRange;
			if (!(limit > 0.0)) continue;
			// A signal counts only if some eligible transmitter is within range of it
			boolean heard = false;
			// Squared distances avoid square roots: a limit of 64 gives 4096, so a transmitter 60
			// blocks away (3600) hears the signal.
			double limit2 = limit * limit;
			for (Vec3 tp : transmitters) {
				if (tp == null) continue;
				double tdx = s.pos.f_82479_ - tp.f_82479_;
				double tdy = s.pos.f_82480_ - tp.f_82480_;
				double tdz = s.pos.f_82481_ - tp.f_82481_;
				double td2 = tdx * tdx + tdy * tdy + tdz * tdz;
				if (td2 <= limit2) {
					heard = true;
					break;
				}
			}
			if (!heard) continue;

			// Among heard signals, the one with the smallest full 3D distance to the leader wins.
			double dx = s.pos.f_82479_ - leaderMob.m_20185_();
			double dy = s.pos.f_82480_ - leaderMob.m_20186_();
			double dz = s.pos.f_82481_ - leaderMob.m_20189_();
			double d2 = dx * dx + dy * dy + dz * dz;
			if (d2 < bestD2) {
				bestD2 = d2;
				best = s;
			}
		}
		if (best == null) return null;

		// Reversed bounds are swapped, so a minimum of 50 and a maximum of 20 become a ring from
		// 20 to 50.
		double rMin = 24.0;
		double rMax = 48.0;
		try {
			rMin = Math.max(0.0, TeamConfig.COMMON.triangulationRingMinBlocks.get());
			rMax = Math.max(0.0, TeamConfig.COMMON.triangulationRingMaxBlocks.get());
		} catch (Throwable ignored) {
		}
		if (rMax < rMin) {
			double tmp = rMin;
			rMin = rMax;
			rMax = tmp;
		}
		// With no rng both rolls are 0, so the target lands rMin blocks from the source along +x.
		double radiusRoll = 0.0;
		try {
			radiusRoll = rng == null ? 0.0 : rng.m_188500_();
		} catch (Throwable ignored) {
			radiusRoll = 0.0;
		}
		double angleRoll = 0.0;
		try {
			angleRoll = rng == null ? 0.0 : rng.m_188500_();
		} catch (Throwable ignored) {
			angleRoll = 0.0;
		}
		// Pick a random point on a ring around the signal source
		double r = rMax <= rMin ? rMin : (rMin + radiusRoll * (rMax - rMin));
		double ang = angleRoll * Math.PI * 2.0;
		Vec3 offset = new Vec3(Math.cos(ang) * r, 0.0, Math.sin(ang) * r);
		return best.pos.m_82549_(offset);
	}

	/**
	 * Ages every signal against the time of server.m_129783_(), whatever dimension the signal came
	 * from.
	 */
	public static void tickCleanup(MinecraftServer server) {
		if (server == null) return;
		if (!enabled()) {
			SIGNALS.clear();
			return;
		}
		if (SIGNALS.isEmpty()) return;
		long now = server.m_129783_().m_46467_();
		long ttl = 400L;
		try {
			ttl = Math.max(1, TeamConfig.COMMON.triangulationSignalTtlTicks.get());
		} catch (Throwable ignored) {
		}
		// Removing through a ConcurrentHashMap iterator is allowed while record keeps writing on
		// other threads.
		Iterator<Map.Entry<UUID, Signal>> it = SIGNALS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Signal> e = it.next();
			Signal s = e.getValue();
			if (s == null) {
				it.remove();
				continue;
			}
			if (now > 0L && s.tick > 0L && ttl > 0L && (now - s.tick) > ttl) {
				it.remove();
			}
		}
	}

	public static void clear() {
		SIGNALS.clear();
	}

	/**
	 * Splits the config string on commas, trims each part and drops blanks, so " a, b,,c " gives
	 * {a, b, c}. An empty string gives an empty set, and then no entity has a team tag.
	 */
	private static Set<String> getTeamTags() {
		String raw;
		try {
			raw = TeamConfig.COMMON.triangulationTeamTags.get();
		} catch (Throwable ignored) {
			raw = "";
		}
		if (raw == null) raw = "";
		// Re-parse only when the configured tag string changes
		String prev = cachedTagListRaw;
		if (prev != null && prev.equals(raw)) {
			return cachedTagList;
		}
		synchronized (TeamTriangulationManager.class) {
			// Checked again under the lock so that only one thread parses a given string.
			prev = cachedTagListRaw;
			if (prev != null && prev.equals(raw)) {
				return cachedTagList;
			}
			Set<String> out = new HashSet<>();
			String[] parts = raw.split(",");
			for (String p : parts) {
				if (p == null) continue;
				String t = p.trim();
				if (!t.isEmpty()) out.add(t);
			}
			cachedTagListRaw = raw;
			cachedTagList = Collections.unmodifiableSet(out);
			return cachedTagList;
		}
	}
}
