/*
 * String keys for per-entity NBT data, grouped into team identity, downed and bleed-out state, a
 * revive lock and two saved cover positions. The persistent helper returns an entity's Forge
 * persistent-data compound, where these keys are read and written.
 */
package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class NbtKeys {
    private NbtKeys() {}

    // ===== Team identity =====
    public static final String TEAM_ID = "tm_team_id";
    public static final String TEAM_NAME = "tm_team_name";
    public static final String ROLE = "tm_role";        // teammate role
    /**
     * Unlike the other keys, this one uses a colon rather than the tm_ prefix.
     */
    public static final String SAT_ROLE = "sat:role";

    // ===== Downed / revive =====
    public static final String DOWNED = "tm_downed";

    // --- Generic bleed-out ---
    public static final String DOWNED_HP = "tm_downed_hp";
    /**
     * Two tick stamps are stored so code can work out both elapsed and remaining bleed-out time.
     */
    public static final String DOWNED_START_TICK = "tm_downed_start_tick";
    public static final String DOWNED_UNTIL_TICK = "tm_downed_until_tick";

    public static final String DOWNED_FORCE_DEATH = "tm_downed_force_death";

    public static final String DOWNED_ILLEGAL_RECOVERY = "tm_downed_illegal_recovery";

    public static final String REVIVING = "tm_reviving";

    // ===== Revive lock =====
    public static final String REVIVING_LOCK = "tm_reviving_lock";

    // ===== Bleed cover target =====
    public static final String BLEED_COVER_HAS = "tm_bleed_cover_has";
    /**
     * Each axis is stored under its own key. The HAS flag tells a saved position apart from one
     * that was never set.
     */
    public static final String BLEED_COVER_X   = "tm_bleed_cover_x";
    public static final String BLEED_COVER_Y   = "tm_bleed_cover_y";
    public static final String BLEED_COVER_Z   = "tm_bleed_cover_z";

    // ===== Downed cover =====
    public static final String DOWNED_COVER_HAS = "tm_downed_cover_has";
    public static final String DOWNED_COVER_X   = "tm_downed_cover_x";
    public static final String DOWNED_COVER_Y   = "tm_downed_cover_y";
    public static final String DOWNED_COVER_Z   = "tm_downed_cover_z";

    /**
     * Forge saves this compound with the entity, so values written under these keys last through
     * saving and reloading.
     */
    public static CompoundTag persistent(Entity e) {
        return e.getPersistentData();
    }
}
