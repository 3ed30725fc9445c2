/*
 * While a server player holds a TeamStickItem in either hand, mobs near that player that belong to
 * a team get a short glow effect. If scoreboard colouring is on, those mobs are also moved into a
 * per-team scoreboard team whose colour comes from a fixed palette. The player tick renews a
 * 30-tick expiry for each mob, and the server tick removes expired entries and puts each mob back
 * in the scoreboard team it had before. Three maps keyed by UUID share this state: the expiry
 * tick, the earlier scoreboard team name and the team id of the glow team used.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.perf.TickEntityQueryCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 手持队伍标记器时，让周围属于队伍的 Mob 发光，并可通过计分板队伍设置发光颜色。
 * 高亮到期后恢复原计分板队伍。
 */
@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamGlowHighlighter {
    private TeamGlowHighlighter() {}

    // 每个 mob 到期时间（server tick）
    private static final Map<UUID, Long> expiryTicks = new HashMap<>();
    // 发光开启前的原计分板队伍名（可能为 null）
    private static final Map<UUID, String> prevScoreboardTeam = new HashMap<>();
    /**
     * Team id of the glow team each mob was placed in, so the restore step can find and leave that
     * team.
     */
    private static final Map<UUID, Integer> highlightedTeam = new HashMap<>();
    private static final ChatFormatting[] COLORS = new ChatFormatting[] {
        ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.GOLD,
        ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_RED, ChatFormatting.DARK_BLUE,
        ChatFormatting.DARK_GREEN, ChatFormatting.DARK_AQUA, ChatFormatting.DARK_PURPLE, ChatFormatting.YELLOW,
        ChatFormatting.WHITE, ChatFormatting.GRAY
    };

    private static ChatFormatting colorForTeam(int teamId) {
        // floorMod keeps the index in range for any id, including negatives: team 15 maps to index
        // 1 (BLUE) and team -1 to index 13 (GRAY).
        return COLORS[Math.floorMod(teamId, COLORS.length)];
    }

    /**
     * 在玩家 tick 中检测是否手持队伍标记器。如果是，则对其周围属于队伍的 Mob 应用发光并染色。
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        Level level = sp.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        boolean holdingStick = isHoldingStick(sp);
        long now = serverLevel.m_46467_();
        // 若未手持队伍标记器，则不在此处清理，清理交由 server tick 统一处理
        if (!holdingStick) return;
        // The scan radius feeds both the box and the cached query.
        double scan = 48.0;
        AABB box = sp.m_20191_().m_82400_(scan);

        boolean useTickCache = false;
        try {
            // If the config cannot be read, the handler falls back to the direct world query.
            useTickCache = Boolean.TRUE.equals(TeamConfig.COMMON.perfEnabled.get())
                    && Boolean.TRUE.equals(TeamConfig.COMMON.perfTickEntityCacheEnabled.get());
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<? extends LivingEntity> living;
        if (useTickCache) {
            // 复用每 tick 的生物列表，降低扫描成本。
            living = TickEntityQueryCache.getLiving(serverLevel, sp.m_20182_(), scan, 16, 512);
        } else {
            living = serverLevel.m_6443_(Mob.class, box, e -> e.m_6084_());
        }

        for (LivingEntity le : living) {
            if (!(le instanceof Mob mob)) continue;
            if (!mob.m_6084_()) continue;
            // Cached entries are checked against the box again; the direct query has already
            // applied the box.
            if (useTickCache && !mob.m_20191_().m_82381_(box)) continue;

            int tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            // A mob with no team record is offered to TeamManager.onEntityJoin once and then
            // looked up again; mobs still at 0 are skipped.
            if (tmTeamId == 0) {
                TeamManager.onEntityJoin(mob);
                tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            }
            if (tmTeamId == 0) continue;

            applyGlow(serverLevel, mob, tmTeamId);
            // 延长高亮到期时间
            expiryTicks.put(mob.m_20148_(), now + 30L);
        }
    }

    /**
     * 在服务器 tick 中清理过期的高亮：恢复之前的计分板队伍。
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> it = expiryTicks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // An entry is restored on the first tick at which now reaches its expiry.
            if (e.getValue() > now) continue;
            UUID id = e.getKey();
            Entity ent = findEntityByUUID(event.getServer(), id);
            // 实体已死亡、消失或卸载时也按 UUID 条目恢复
            restoreScoreboardTeam(ent != null ? ent.m_9236_() : event.getServer().m_129783_(), id);
            highlightedTeam.remove(id);
            it.remove();
        }
    }

    private static boolean isHoldingStick(ServerPlayer sp) {
        return sp.m_21205_().m_41720_() instanceof TeamStickItem || sp.m_21206_().m_41720_() instanceof TeamStickItem;
    }

    private static void applyGlow(ServerLevel level, Mob mob, int tmTeamId) {
        // 给予发光效果
        MobEffectInstance inst = new MobEffectInstance(MobEffects.f_19619_, 20, 0, true, false, false);
        mob.m_7292_(inst);

        // 如果启用了计分板颜色，则确保 mob 在对应队伍中
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;
        Scoreboard sb = level.m_6188_();
        String glowTeamName = glowTeamName(tmTeamId);
        PlayerTeam glowTeam = sb.m_83489_(glowTeamName);
        // A missing glow team is created with its colour and the false setting; an existing one
        // only has its colour refreshed.
        if (glowTeam == null) {
            glowTeam = sb.m_83492_(glowTeamName);
            glowTeam.m_83351_(colorForTeam(tmTeamId));
            glowTeam.m_83362_(false);
        } else {
            // 更新颜色
            glowTeam.m_83351_(colorForTeam(tmTeamId));
        }

        String entry = mob.m_20149_();
        PlayerTeam current = sb.m_83500_(entry);
        if (current != glowTeam) {
            // 保存原队伍（仅第一次）
            if (!prevScoreboardTeam.containsKey(mob.m_20148_())) {
                prevScoreboardTeam.put(mob.m_20148_(), current == null ? null : current.m_5758_());
            }
            // 移动到高亮队伍
            if (current != null) sb.m_6519_(entry, current);
            sb.m_6546_(entry, glowTeam);
        }

        highlightedTeam.put(mob.m_20148_(), tmTeamId);
    }

    private static void restoreScoreboardTeam(Level level, UUID id) {
        // It returns early only when colouring is off and nothing was saved, so a mob moved before
        // colouring was turned off still gets its saved team back.
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get() && !prevScoreboardTeam.containsKey(id)) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        Scoreboard sb = serverLevel.m_6188_();
        String entry = id.toString();
        // 先从高亮队伍中移除（条目已被移走时不再改动它）
        Integer tmTeamId = highlightedTeam.get(id);
        if (tmTeamId != null) {
            PlayerTeam glowTeam = sb.m_83489_(glowTeamName(tmTeamId));
            if (glowTeam != null) {
                // If something else moved the entry out of the glow team, the saved team is
                // dropped and the entry stays where it is.
                if (sb.m_83500_(entry) != glowTeam) { prevScoreboardTeam.remove(id); return; }
                sb.m_6519_(entry, glowTeam);
            }
        }

        String prev = prevScoreboardTeam.remove(id);
        // A null saved name means the mob had no team before, so it is left without a team after
        // leaving the glow team.
        if (prev != null) {
            PlayerTeam prevTeam = sb.m_83489_(prev);
            if (prevTeam != null) {
                sb.m_6546_(entry, prevTeam);
            }
        }
    }

    private static String glowTeamName(int tmTeamId) {
        // Team id 3 gives the name "tm_glow_3", one glow team per team id.
        return "tm_glow_" + tmTeamId;
    }

    private static Entity findEntityByUUID(MinecraftServer server, UUID id) {
        // Every level is searched and the first match is returned; null means no level has the
        // entity loaded.
        for (ServerLevel lvl : server.m_129785_()) {
            Entity e = lvl.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }
}
