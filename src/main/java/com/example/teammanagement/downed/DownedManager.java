/*
 * Tracks a downed state for entity types in the forge:pillager_gunner tag. The downed flag is a
 * string marker in the entity's own set, and the session data (hp, start and until ticks, cover
 * position) lives in the compound from NbtKeys.persistent. setDowned writes a session and
 * registers the entity in DOWNED. tick walks that map each server tick: it keeps downed
 * non-players in a swimming pose, pins mobs while ReviveManager reports a revive, and applies 9999
 * damage once the until tick passes. clearDowned and markIllegalRecovery undo a session,
 * onEntityJoin re-registers or flags rejoining entities, and old NBT booleans move to the entity
 * marker on first read.
 */
package com.example.teammanagement.downed;

import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.NbtKeys;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Downed state manager (Pillager Gunner only).
 *
 * <p>The downed flag is an entity tag "tm_downed" (legacy builds stored it as a boolean in NBT).
 * Stored under NbtKeys.persistent(entity):
 * <ul>
 *   <li>tm_downed_hp (int)</li>
 *   <li>tm_downed_start_tick (long)</li>
 *   <li>tm_downed_until_tick (long)</li>
 *   <li>tm_downed_cover_has</li>
 *   <li>tm_downed_cover_x / _y / _z</li>
 * </ul>
 */
public final class DownedManager {

    /**
     * Entity-type tag under forge:pillager_gunner. It gates isEligible and onEntityJoin, so
     * untagged types are never tracked on join.
     */
    public static final TagKey<EntityType<?>> PILLAGER_GUNNER_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "pillager_gunner"));

    /**
     * Fixed id so the speed modifier can be looked up and removed by UUID across ticks and saves.
     * A random id would leave orphaned modifiers that could not be found again.
     */
    private static final UUID TM_REVIVE_FREEZE_SPEED_UUID = UUID.fromString("2c0d2c3b-0b69-4a66-bc55-3b2b9bc4e3f4");
    /**
     * MULTIPLY_TOTAL multiplies the final value by (1 + amount). With an amount of -1.0 that is 1
     * + -1.0 = 0, so the attribute becomes zero while this modifier is attached.
     */
    private static final AttributeModifier TM_REVIVE_FREEZE_SPEED =
            new AttributeModifier(TM_REVIVE_FREEZE_SPEED_UUID, "tm_revive_freeze_speed", -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Reflective handle resolved lazily by trySetForcedPose and shared by all callers. It stays
     * null, and is looked up again on the next call, for as long as resolution fails.
     */
    private static volatile Method SET_FORCED_POSE = null;

    private DownedManager() {}

    /**
     * Holds the entity only weakly, so the map never keeps an unloaded entity reachable, plus the
     * dimension it was last seen in as a lookup hint for find.
     */
    private static final class CacheEntry {
        private WeakReference<LivingEntity> ref;
        private ResourceKey<Level> dimension;
    }

    /**
     * Keyed by entity UUID. A ConcurrentHashMap, whose key view lets tick remove entries while it
     * is iterating them.
     */
    private static final Map<UUID, CacheEntry> DOWNED = new ConcurrentHashMap<>();

    /** Clears in-memory tracking. */
    public static void clear() {
        DOWNED.clear();
    }

    /**
     * Any failure while reading the config counts as enabled.
     */
    public static boolean isEnabled() {
        try {
            return TeamConfig.COMMON.downedEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Override first: a configured value above 0 wins. Otherwise the PlayerRevive bleeding health
     * is used, and 10 if that call throws. For example, an override of 0 with a failing compat
     * call gives 10, and an override of 15 gives 15.
     */
    public static int getConfiguredDownedHp() {
        // If explicitly set > 0, use our override.
        int override = 0;
        try {
            override = TeamConfig.COMMON.downedHpOverride.get();
        } catch (Throwable ignored) {
        }
        if (override > 0) return override;

        // Default: follow PlayerRevive's bleeding health setting (fallback to 10).
        try {
            return PlayerReviveCompat.getBleedingHealthConfig();
        } catch (Throwable ignored) {
            return 10;
        }
    }

    /**
     * Same fallback chain as getConfiguredDownedHp. A positive override wins, then the
     * PlayerRevive bleed time, then 20 * 60 = 1200 ticks.
     */
    public static int getConfiguredBleedOutTicks() {
        // If explicitly set > 0, use our override.
        int override = 0;
        try {
            override = TeamConfig.COMMON.downedBleedOutTicksOverride.get();
        } catch (Throwable ignored) {
        }
        if (override > 0) return override;

        // Default: follow PlayerRevive's bleed time setting (fallback to 1200 ticks).
        try {
            return PlayerReviveCompat.getBleedTimeConfig();
        } catch (Throwable ignored) {
            return 20 * 60;
        }
    }

    /**
     * Needs both the gunner tag and a team id above 0. An entity whose team id is 0 or negative is
     * not eligible even when tagged.
     */
    public static boolean isEligible(LivingEntity entity) {
        if (entity == null) return false;
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) return false;
        return TeamManager.getTeamId(entity.m_20148_()) > 0;
    }

    /**
     * The entity marker is checked first. A legacy true boolean in the persistent NBT is then
     * moved onto the marker and deleted from NBT, so later calls return from the first check.
     */
    public static boolean isDowned(LivingEntity entity) {
        if (entity == null) return false;
        try {
            if (entity.m_19880_().contains("tm_downed")) return true;
        } catch (Throwable ignored) {
        }

        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy = false;
        try {
            legacy = tag.m_128471_("tm_downed");
        } catch (Throwable ignored) {
            legacy = false;
        }
        if (legacy) {
            // One-time migration of the legacy NBT flag to an entity tag.
            try {
                entity.m_20049_("tm_downed");
            } catch (Throwable ignored) {
            }
            try {
                tag.m_128473_("tm_downed");
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a null entity. Otherwise it reads tm_downed_hp from the persistent compound.
     */
    public static int getDownedHp(LivingEntity entity) {
        if (entity == null) return 0;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128451_("tm_downed_hp");
    }

    public static long getDownedStartTick(LivingEntity entity) {
        if (entity == null) return 0L;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_start_tick");
    }

    public static long getDownedUntilTick(LivingEntity entity) {
        if (entity == null) return 0L;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_until_tick");
    }

    /**
     * True if any of the three session keys (hp, start tick, until tick) is present, even when the
     * downed flag is gone. Cover keys are not considered. onEntityJoin and tick use this to detect
     * an illegal recovery.
     */
    public static boolean hasDownedSessionData(LivingEntity entity) {
        if (entity == null) return false;

        CompoundTag tag = NbtKeys.persistent(entity);
        try {
            if (tag.m_128441_("tm_downed_hp")) return true;
            if (tag.m_128441_("tm_downed_start_tick")) return true;
            if (tag.m_128441_("tm_downed_until_tick")) return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    // Illegal recovery flag.
    // Older builds stored this as persistent NBT "tm_downed_illegal_recovery".
    // We now prefer entity tags, but keep NBT as fallback and migrate lazily.
    public static boolean isIllegalRecovery(LivingEntity entity) {
        // Same lazy migration as isDowned: the entity marker is checked first, and a legacy NBT
        // true is moved onto the marker and removed from NBT.
        if (entity == null) return false;

        try {
            if (entity.m_19880_().contains("tm_downed_illegal_recovery")) return true;
        } catch (Throwable ignored) {
        }

        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy = false;
        try {
            legacy = tag.m_128471_("tm_downed_illegal_recovery");
        } catch (Throwable ignored) {
            legacy = false;
        }
        if (legacy) {
            try {
                entity.m_20049_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
            try {
                tag.m_128473_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Sets or clears only the entity marker. Either way it deletes the legacy NBT key, so a stale
     * true can never be migrated back by isIllegalRecovery.
     */
    public static void setIllegalRecovery(LivingEntity entity, boolean illegal) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);

        if (illegal) {
            try {
                entity.m_20049_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
        } else {
            try {
                entity.m_20137_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
        }

        // Keep legacy NBT clean.
        try {
            tag.m_128473_("tm_downed_illegal_recovery");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the entity as "illegal recovery" and clears its current downed session.
     */
    public static void markIllegalRecovery(LivingEntity entity) {
        // Differs from clearDowned only in raising the illegal flag first and guarding the removal
        // of the tm_downed NBT key. Both end with the same untracking, speed restore and pose
        // reset.
        if (entity == null) return;

        CompoundTag tag = NbtKeys.persistent(entity);

        // Use a tag for the flag (not NBT).
        try {
            setIllegalRecovery(entity, true);
        } catch (Throwable ignored) {
        }

        // Clear session keys (both tag + legacy NBT).
        try {
            entity.m_20137_("tm_downed");
        } catch (Throwable ignored) {
        }
        try {
            tag.m_128473_("tm_downed");
        } catch (Throwable ignored) {
        }

        // All session and cover keys are dropped, so hasDownedSessionData becomes false and this
        // entity is not flagged again on a later join or tick.
        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");
        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");
        // Untracked here so tick stops applying the swimming pose and the revive pinning.
        DOWNED.remove(entity.m_20148_());

        // Make sure the entity is not left in a forced-swim/freeze state.
        try {
            if (entity instanceof Mob m) applyReviveFreezeSpeed(m, false);
        } catch (Throwable ignored) {
        }

        try {
            // Players are excluded from every pose change in this class.
            if (!(entity instanceof Player)) {
                // Passing null into setForcedPose releases the forced pose before the standing
                // pose is set.
                trySetForcedPose(entity, null);
                try {
                    entity.m_20282_(false);
                } catch (Throwable ignored) {
                }
                entity.m_20124_(Pose.STANDING);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Default downed HP. */
    public static int getDefaultDownedHp() {
        return getConfiguredDownedHp();
    }

    /**
     * Writes a full session and registers the entity so tick starts handling it. A negative hp is
     * stored as 0, for example -3 becomes 0. The tick values are stored as given, and an untilTick
     * of 0 or less never times out in tick.
     */
    public static void setDowned(LivingEntity entity, int hp, long startTick, long untilTick) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);

        // Use entity tags instead of NBT for the downed flag.
        try {
            entity.m_20049_("tm_downed");
        } catch (Throwable ignored) {
        }
        try {
            tag.m_128473_("tm_downed");
        } catch (Throwable ignored) {
        }

        tag.m_128405_("tm_downed_hp", Math.max(0, hp));
        tag.m_128356_("tm_downed_start_tick", startTick);
        tag.m_128356_("tm_downed_until_tick", untilTick);

        register(entity);
    }

    public static void clearDowned(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);

        try {
            entity.m_20137_("tm_downed");
        } catch (Throwable ignored) {
        }
        // Also removes any legacy tm_downed NBT boolean, so isDowned cannot bring the flag back
        // through migration.
        tag.m_128473_("tm_downed");

        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");
        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");
        // The freeze modifier and pose are reset below, right away, rather than waiting for a
        // tick, because this entity is no longer in DOWNED for tick to touch.
        DOWNED.remove(entity.m_20148_());

        try {
            if (entity instanceof Mob m) applyReviveFreezeSpeed(m, false);
        } catch (Throwable ignored) {
        }

       // Ensure pose is reset immediately (so revived units don't stay stuck in swimming/crawling).
        try {
            if (!(entity instanceof Player)) {
                trySetForcedPose(entity, null);
                try {
                    entity.m_20282_(false);
                } catch (Throwable ignored) {
                }
                entity.m_20124_(Pose.STANDING);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Called when entity joins level (best-effort). */
    public static void onEntityJoin(LivingEntity entity) {
        // Covers only the gunner tag, not team membership. A downed entity is re-registered
        // because DOWNED lives only in memory and may have been emptied by clear.
        if (entity == null) return;
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) return;

        // A rejoining entity with leftover session data but no downed flag is an illegal recovery.
        if (isDowned(entity)) {
            register(entity);
            return;
        }

        // Session keys without the downed flag mean the flag was lost while the data stayed, which
        // is treated as an illegal recovery.
        if (hasDownedSessionData(entity)) {
            markIllegalRecovery(entity);
        }
    }

    /** Called on server ticks. */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Nothing is resolved or scanned while no entity is tracked.
        if (DOWNED.isEmpty()) return;

        // When the feature is turned off, every tracked entity that can still be found has its
        // session cleared, and the map is emptied.
        if (!isEnabled()) {
            // Clean up quickly when disabled.
            for (UUID id : DOWNED.keySet()) {
                LivingEntity e = find(server, id);
                if (e != null) clearDowned(e);
                DOWNED.remove(id);
            }
            return;
        }

        for (UUID id : DOWNED.keySet()) {
            LivingEntity e = find(server, id);
            // Entries whose entity cannot be found, or that fail m_6084_, are dropped without
            // clearing their stored data. onEntityJoin handles any leftovers later.
            if (e == null || !e.m_6084_()) {
                DOWNED.remove(id);
                continue;
            }

            // The flag vanished while the entity was tracked. It is untracked, and flagged as an
            // illegal recovery only if session keys remain.
            if (!isDowned(e)) {
                // If the session keys are half-present (e.g., tm_downed missing), treat this as an illegal recovery.
                boolean has = hasDownedSessionData(e);
                DOWNED.remove(id);
                if (has) markIllegalRecovery(e);
                continue;
            }

            // Keep non-player entities in a crawling pose while downed.
            try {
                if (!(e instanceof Player)) {
                    // Reapplied every tick so the crawl pose persists.
                    trySetForcedPose(e, Pose.SWIMMING);
                    try {
                        e.m_20282_(true);
                    } catch (Throwable ignored) {
                    }
                    e.m_20124_(Pose.SWIMMING);
                }
            } catch (Throwable ignored) {
            }

            // Freeze in place while being revived.
            long now = 0L;
            try {
                // If the level time cannot be read, now stays 0. The timeout below then fires only
                // if the until tick is also 0 or less, which is skipped, so no death occurs.
                now = e.m_9236_().m_46467_();
            } catch (Throwable ignored) {
            }
            // While a revive is reported for this tick, the mob's speed is zeroed through the
            // modifier, and its navigation and move control are given calls to halt. The next tick
            // after the revive stops, the modifier is removed.
            if (ReviveManager.isBeingRevived(e.m_20148_(), now)) {
                try {
                    if (e instanceof Mob m) {
                        applyReviveFreezeSpeed(m, true);
                        m.m_21573_().m_26573_();
                        try {
                            m.m_21566_().m_24988_(0.0F, 0.0F);
                        } catch (Throwable ignored) {
                        }

                        // Stop all current movement so strafing/press stops immediately.
                        try {
                            m.m_7910_(0.0F);
                        } catch (Throwable ignored) {
                        }
                        try {
                            Vec3 v = m.m_20184_();
                            // Keeps the second component of the current motion and zeroes the
                            // other two, so horizontal drift stops without cancelling a fall.
                            if (v != null) m.m_20334_(0.0D, v.f_82480_, 0.0D); else m.m_20334_(0.0D, 0.0D, 0.0D);
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    if (e instanceof Mob m) applyReviveFreezeSpeed(m, false);
                } catch (Throwable ignored) {
                }
            }

            long until = getDownedUntilTick(e);
            // The timeout is inclusive. For example, with an until tick of 2200, now = 2199
            // continues and now = 2200 fires.
            if (until > 0L && now >= until) {
                // Timed out: flag a forced death before clearing the downed state.
                try {
                    // Written before clearDowned, which does not remove tm_downed_force_death, so
                    // the marker survives for the death handling that follows.
                    NbtKeys.persistent(e).m_128379_("tm_downed_force_death", true);
                    setIllegalRecovery(e, true);
                } catch (Throwable ignored) {
                }
                clearDowned(e);
                // Request actual death, falling back to kill().
                try {
                    // Damage is applied only after clearDowned has removed the session. If this
                    // call throws, m_6074_ is tried instead.
                    e.m_6469_(e.m_269291_().m_287172_(), 9999.0F);
                } catch (Throwable ignored) {
                    try {
                        e.m_6074_();
                    } catch (Throwable ignored2) {
                    }
                }
                continue;
            }
        }
    }

    /**
     * A fresh entry replaces any existing one for the same UUID. A dimension that cannot be read
     * is stored as null, so find skips the hint and scans all levels.
     */
    private static void register(LivingEntity entity) {
        if (entity == null) return;
        CacheEntry ce = new CacheEntry();
        ce.ref = new WeakReference<>(entity);
        try {
            ce.dimension = entity.m_9236_().m_46472_();
        } catch (Throwable ignored) {
            ce.dimension = null;
        }
        DOWNED.put(entity.m_20148_(), ce);
    }

    /**
     * The method found for the first entity's class is cached and reused for every later entity.
     * Any failure, including a missing method, is silently ignored.
     */
    private static void trySetForcedPose(LivingEntity entity, @Nullable Pose pose) {
        if (entity == null) return;
        try {
            Method m = SET_FORCED_POSE;
            if (m == null) {
                m = findSetForcedPose(entity.getClass());
                SET_FORCED_POSE = m;
            }
            if (m != null) {
                m.invoke(entity, pose);
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Adds or removes a -100% (multiplicative) MOVEMENT_SPEED modifier that holds the mob
     * in place while it is being revived.
     */
    public static void applyReviveFreezeSpeed(Mob mob, boolean active) {
        // Both directions check the modifier by UUID first. Repeated ticks therefore attach it
        // only once, and removal runs only when it is present.
        if (mob == null) return;
        try {
            AttributeInstance inst = mob.m_21051_(Attributes.f_22279_);
            if (inst == null) return;
            if (active) {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) == null) {
                    inst.m_22118_(TM_REVIVE_FREEZE_SPEED);
                }
            } else {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) != null) {
                    inst.m_22120_(TM_REVIVE_FREEZE_SPEED_UUID);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the given class up through its superclasses, looking for a declared
     * setForcedPose(Pose) and making it accessible. It returns null once the chain ends without a
     * match.
     */
    @Nullable
    private static Method findSetForcedPose(Class<?> cls) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod("setForcedPose", Pose.class);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {
                try {
                    c = c.getSuperclass();
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Resolves in three steps. First the cached weak reference, if it is still set and passes
     * m_6084_. Then a lookup in the hinted dimension. Then a scan of every server level. Each hit
     * refreshes the entry's reference and dimension in DOWNED. Returns null when nothing matches
     * or any step throws.
     */
    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        try {
            CacheEntry ce = DOWNED.get(id);

            if (ce != null && ce.ref != null) {
                LivingEntity cached = ce.ref.get();
                if (cached != null && cached.m_6084_()) return cached;
            }

            ResourceKey<Level> hint = (ce == null) ? null : ce.dimension;
            if (hint != null) {
                try {
                    ServerLevel level = server.m_129880_(hint);
                    if (level != null) {
                        Entity ent = level.m_8791_(id);
                        if (ent instanceof LivingEntity le) {
                            if (ce == null) ce = new CacheEntry();
                            ce.ref = new WeakReference<>(le);
                            ce.dimension = level.m_46472_();
                            DOWNED.put(id, ce);
                            return le;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // The full scan covers entities that changed dimension after their entry was last
            // refreshed.
            for (ServerLevel level : server.m_129785_()) {
                Entity ent = level.m_8791_(id);
                if (ent instanceof LivingEntity le) {
                    if (ce == null) ce = new CacheEntry();
                    ce.ref = new WeakReference<>(le);
                    ce.dimension = level.m_46472_();
                    DOWNED.put(id, ce);
                    return le;
                }
            }

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
