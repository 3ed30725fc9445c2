package com.example.teammanagement.client;

import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.network.msg.C2SReviveDowned;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.registry.ModSounds;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only tick handler. Revive input and the revive HUD run every tick, and order keys run
 * only when ordersEnabled is set. All private state here is written only from onClientTick's call
 * path.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientInputHandler {
    private ClientInputHandler() {}

    // Track last command per team for overlay
    private static final Map<Integer, String> lastCommandPerTeam = new HashMap<>();

    /**
     * Returns null for a team with no recorded order. Entries are written only when this client
     * sends an order, so this reflects this client's own orders, not orders issued by others.
     */
    public static String getLastCommand(int teamId) { return lastCommandPerTeam.getOrDefault(teamId, null); }

    // =========================
    // Revive input + interaction
    // =========================
    private static long lastReviveSendTick = -9999L;
    private static long lastRecoverySoundTick = -9999L; // reused as "last revive sound tick" (local)

    // Local player: revive sound + progress bar
    private static int lastLocalReviveTargetId = -1; // downed entity id we're reviving (best-effort)
    /**
     * Starts at -9999 so the 8-tick freshness checks in handleReviveHud fail until an intent has
     * actually been sent.
     */
    private static long lastLocalReviveIntentTick = -9999L; // last tick we sent a revive intent for that target
    private static boolean lastLocalReviveSoundPlayed = false;
    // Keep a handle to the currently playing sound so we can reliably stop it when revive ends
    private static SoundInstance lastLocalReviveSoundInstance = null;
    /**
     * A new start sound needs more than 6 ticks since the last stop. The -9999 start lets the
     * first one play.
     */
    private static long lastLocalReviveSoundStopTick = -9999L;
    private static int lastLocalReviveProgress = 0;
    /**
     * Moves only while server progress is above zero. After 8 ticks without a move, the local
     * played flag is released.
     */
    private static long lastLocalReviveSeenTick = -9999L; // last tick we received progress for that target

    // When *you* are being revived: revive sound + progress bar
    private static boolean lastSelfReviveSoundPlayed = false;
    private static SoundInstance lastSelfReviveSoundInstance = null;
    private static long lastSelfReviveSoundStopTick = -9999L;
    private static int lastSelfReviveProgress = 0;
    private static long lastSelfReviveSeenTick = -9999L;


    // Remote downed entities: play sound for ally reviving (once per progression start)
    private static final Map<Integer, Long> lastRemoteReviveSoundTick = new HashMap<>();
    /**
     * Keyed by entity id. An entry is dropped when its id leaves the snapshot or its progress
     * returns to 0, so a later revive of the same entity plays the sound again.
     */
    private static final Map<Integer, Integer> lastRemoteReviveProgress = new HashMap<>();

    // ---------------------------------------------------------------------
    // TaCZ compatibility: allow reviving by holding the gun "Interact" key
    // while a TaCZ gun is in the main hand.
    //
    // We use reflection because TACZ is an optional dependency.
    // ---------------------------------------------------------------------
    private static boolean tm_taczInteractInitTried = false;
    private static KeyMapping tm_taczInteractKey = null;
    private static Class<?> tm_taczIGunClass = null;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases. Handling only END keeps keys and revive
        // intents to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Always allow revive interaction even if ordering system is disabled
        handleRevive();
        // Runs after handleRevive so the HUD sees this tick's intent tick and target id.
        handleReviveHud();

        boolean ordersEnabled = TeamConfig.COMMON.ordersEnabled.get();
        if (!ordersEnabled) return;

        if (Keybinds.CYCLE_TEAM != null) {
            while (Keybinds.CYCLE_TEAM.m_90859_()) {
                TeamSelector.cycleNext();
                var mc = Minecraft.m_91087_();
                // Shown only when there is more than one team. The position is the current index
                // plus one, so index 0 of 3 reads (1/3).
                if (mc != null && mc.f_91074_ != null && TeamSelector.getTeamCount() > 1) {
                    int idx = TeamSelector.getCurrentIndex() + 1;
                    int total = TeamSelector.getTeamCount();
                    int teamId = TeamSelector.getSelectedTeamId();
                    mc.f_91074_.m_5661_(Component.m_237113_("Commanding Team "
                            + teamId + " (" + idx + "/" + total + ")"), true);
                }
            }
        }
            // Read after any cycling above, so orders issued this tick go to the newly selected
            // team.
            int targetTeam = TeamSelector.getSelectedTeamId();
            // Orders travel as TeamOrders.Order ordinals, so the receiving side must use the same
            // enum order.
            if (Keybinds.ONSLAUGHT != null)
            while (Keybinds.ONSLAUGHT.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.ONSLAUGHT.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "ONSLAUGHT"); }
            if (Keybinds.RETREAT != null)
            while (Keybinds.RETREAT.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.RETREAT.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "RETREAT"); }
            if (Keybinds.AMBUSH != null)
            while (Keybinds.AMBUSH.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.AMBUSH.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "AMBUSH"); }
            if (Keybinds.PINCER != null)
            while (Keybinds.PINCER.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.PINCER.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "PINCER"); }
            if (Keybinds.MARCH != null)
            while (Keybinds.MARCH.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.MARCH.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "MARCH"); }
            if (Keybinds.SUPPRESSION != null)
            while (Keybinds.SUPPRESSION.m_90859_()) { NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.SUPPRESSION.ordinal(), targetTeam)); lastCommandPerTeam.put(targetTeam, "SUPPRESSION"); }

            // LOOKOUT
            if (Keybinds.LOOKOUT != null)
            while (Keybinds.LOOKOUT.m_90859_()) {
                var mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91074_ != null) {
                    // The ray reaches 64 blocks. Block.COLLIDER stops it at collision shapes, and
                    // Fluid.NONE lets it pass through fluids.
                    double reach = 64.0; var from = mc.f_91074_.m_20299_(1.0f); var look = mc.f_91074_.m_20252_(1.0f);
                    var to = from.m_82549_(look.m_82490_(reach));
                    var hit = mc.f_91073_.m_45547_(new ClipContext(from, to,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, mc.f_91074_));
                    // Only a block hit sends a lookout. A miss sends nothing and leaves the last
                    // command unchanged.
                    if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                        var pos = hit.m_82450_(); NetworkHandler.sendToServer(new C2SLookoutOrder(pos.f_82479_, pos.f_82480_, pos.f_82481_, targetTeam));
                        lastCommandPerTeam.put(targetTeam, "LOOKOUT");
                    }
                }
            }
    }

    /**
     * Revive interaction: hold Use/Interact on a downed entity to keep sending revive intents.
     */

    private static void handleRevive() {
        // Never allow revive interaction to crash the client tick.
        try {
                var mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) return;
                if (mc.f_91073_ == null) return;
                // Don't allow reviving while a screen is open (inventory, etc.)
                if (mc.f_91080_ != null) return;
                // Don't allow revive while you're bleeding out (downed)
                try {
                    // A failure in the compat check is ignored, and reviving stays allowed.
                    if (PlayerReviveCompat.isPlayerBleeding(mc.f_91074_)) return;
                } catch (Throwable ignored) {}

                // Allow reviving when holding "Use" (vanilla).
                boolean useDown = false;
                try {
                    if (mc.f_91066_ != null && mc.f_91066_.f_92095_ != null) useDown = mc.f_91066_.f_92095_.m_90857_();
                } catch (Throwable ignored) {}

                // Also allow TACZ custom interact key
                boolean taczInteractDown = tm_isTaczInteractDown(mc);

                // Either the vanilla key or the TaCZ interact key counts as holding revive.
                if (!useDown && !taczInteractDown) return;

                // Send intent at most every 2 ticks
                long now = 0L;
                try { now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}
                if (Math.abs(now - lastReviveSendTick) < 2L) return;

                // Find a target:
                // 1) prefer entity under crosshair
                // 2) fallback to nearest downed entity in a narrow cone in front (more forgiving)
                LivingEntity living = null;
                try {
                    HitResult hit = mc.f_91077_;
                    if (hit instanceof EntityHitResult ehr) {
                        Entity ent = ehr.m_82443_();
                        if (ent instanceof LivingEntity le && le.m_6084_()) {
                            living = le;
                        }
                    }
                } catch (Throwable ignored) { living = null; }

                // The crosshair entity is used only if it is downed. The cone search below also
                // requires DownedManager.isEligible.
                if (living == null || !DownedManager.isDowned(living)) {
                    // Use the configured revive range, falling back to 3.5.
                    double maxDist = 3.5;
                    try { maxDist = TeamConfig.COMMON.downedReviveRange.get(); } catch (Throwable ignored) {}
                    // Zero, negative, NaN (which fails > 0.0) and infinite ranges all fall back to
                    // 3.5.
                    if (!(maxDist > 0.0) || Double.isNaN(maxDist) || Double.isInfinite(maxDist)) maxDist = 3.5;

                    try {
                        Vec3 from = mc.f_91074_.m_20299_(1.0f);
                        Vec3 look = mc.f_91074_.m_20252_(1.0f);
                        // Slightly wider search area than max dist to avoid edge misses.
                        // Search box centered around player (AABB), then filter by range + cone.
                        AABB box = mc.f_91074_.m_20191_().m_82400_(maxDist + 1.5);
                        double bestScore = Double.MAX_VALUE;
                        LivingEntity best = null;
                        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, box, x -> x != null && x.m_6084_() && x != mc.f_91074_)) {
                            try {
                                // Only eligible, downed entities
                                if (!DownedManager.isEligible(e)) continue;
                                if (!DownedManager.isDowned(e)) continue;
                            } catch (Throwable ignored) { continue; }

                            double d2 = mc.f_91074_.m_20280_(e);
                            // Squared comparison needs no square root. At 3.5 the limit is 12.25.
                            if (d2 > maxDist * maxDist) continue;

                            // Cone scoring: pick the downed entity closest to the center-of-screen ray.
                            Vec3 to = e.m_20299_(1.0f).m_82546_(from);
                            double proj = to.m_82526_(look);
                            // With a unit look vector, proj is the distance along the ray.
                            // Entities behind the player, or more than maxDist + 0.75 ahead, are
                            // skipped.
                            if (proj < 0.0 || proj > (maxDist + 0.75)) continue;
                            Vec3 perp = to.m_82546_(look.m_82490_(proj));
                            double perp2 = perp.m_82556_();
                            // Allow a small cone radius around the center ray.
                        if (perp2 > 1.6 * 1.6) continue;

                            // Score: prefer lower perpendicular offset, then closer distance.
                            double score = perp2 + (d2 * 0.01);
                            // Offset dominates and distance adds only 1% of its square. For
                            // example, perp2 0.25 at 3 blocks scores 0.25 + 0.09 = 0.34, which
                            // beats perp2 0.5 at 1 block (0.51).
                            if (score < bestScore) {
                                bestScore = score;
                                best = e;
                            }
                        }
                        if (best != null) living = best;
                    } catch (Throwable ignored) { living = null; }
                }

                if (living == null) return;

                // Timestamps change only when an intent is actually sent. The HUD's 8-tick checks
                // therefore lapse soon after the key is released or the target is lost.
                lastReviveSendTick = now;
                // Track the currently targeted downed entity (used for local sound + progress HUD)

                if (lastLocalReviveTargetId != living.m_19879_()) {

                    // Target changed: allow new start-of-revive sound

                    lastLocalReviveSoundPlayed = false;

                    lastLocalReviveProgress = 0;

                    // -9999 makes the release check treat the new target as not yet seen.
                    lastLocalReviveSeenTick = -9999L;

                }

                lastLocalReviveTargetId = living.m_19879_();

                lastLocalReviveIntentTick = now;

                NetworkHandler.sendToServer(new C2SReviveDowned(living.m_19879_()));
                return;
        } catch (Throwable ignored) {
            return;
        }
    }


    private static boolean tm_isTaczInteractDown(Minecraft mc) {
        try {
            if (mc == null || mc.f_91074_ == null) return false;
            // The reflective lookup runs at most once. A failure leaves the fields null, and the
            // TaCZ path then stays off without retrying each tick.
            if (!tm_taczInteractInitTried) {
                tm_taczInteractInitTried = true;
                try {
                    Class<?> c = Class.forName("com.tacz.guns.client.input.InteractKey");
                    Field f = c.getDeclaredField("INTERACT_KEY");
                    Object v = f.get(null);
                    if (v instanceof KeyMapping km) {
                        tm_taczInteractKey = km;
                    }
                } catch (Throwable ignored) {
                    tm_taczInteractKey = null;
                }
                try {
                    tm_taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
                } catch (Throwable ignored) {
                    tm_taczIGunClass = null;
                }
            }
            // Both the key and the gun interface must resolve. If either is missing, the TaCZ path
            // is disabled.
            if (tm_taczInteractKey == null || tm_taczIGunClass == null) return false;
            ItemStack stack = mc.f_91074_.m_21205_();
            if (stack == null || stack.m_41619_()) return false;
            // Counts only while the held item is an IGun, so the interact key does not revive with
            // other items.
            if (!tm_taczIGunClass.isInstance(stack.m_41720_())) return false;
            return tm_taczInteractKey.m_90857_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stops only a sound this class started. The stop tick feeds the 6-tick restart gate, and on
     * failure the handle is dropped so a stale instance is not stopped again.
     */
    private static void tm_stopLocalReviveSound(Minecraft mc, long now) {
        try {
            if (mc == null) return;
            // Stop the actual sound instance if we have it (most reliable)
            if (lastLocalReviveSoundInstance != null) {
                mc.m_91106_().m_120399_(lastLocalReviveSoundInstance);
                lastLocalReviveSoundInstance = null;
                lastLocalReviveSoundStopTick = now;

            }

        } catch (Throwable ignored) {
            lastLocalReviveSoundInstance = null;
        }
    }


    private static void tm_stopSelfReviveSound(Minecraft mc, long now) {
        try {
            if (mc == null) return;
            if (lastSelfReviveSoundInstance != null) {
                mc.m_91106_().m_120399_(lastSelfReviveSoundInstance);
                lastSelfReviveSoundInstance = null;
                lastSelfReviveSoundStopTick = now;
            }

        } catch (Throwable ignored) {
            lastSelfReviveSoundInstance = null;
        }
    }

    /**
     * Being revived yourself takes priority and returns early. Otherwise remote sounds run, then
     * the local reviver bar. Failures are swallowed so the client tick continues.
     */
    private static void handleReviveHud() {
        try {
            var mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

            long now = 0L;
            try { now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}

            // If we are being revived, show progress and play sound
            boolean youAreTarget = false;
            try {
                int[] rpSelf = ClientState.getReviveProgressFor(mc.f_91074_.m_19879_(), now);
                // Counts as being revived only when the array holds both progress and required and
                // progress is above 0.
                youAreTarget = (rpSelf != null && rpSelf.length >= 2 && rpSelf[0] > 0);
                if (youAreTarget) {
                    // While being revived, *never* play the "reviving" sound for the patient.
                    tm_stopLocalReviveSound(mc, now);
                    lastLocalReviveSoundPlayed = false;

                    // required is floored at 1 so the bar division cannot hit zero. progress is
                    // clamped to the range 0..required.
                    int reqSelf = Math.max(1, rpSelf[1]);
                    int progSelf = Math.max(0, Math.min(rpSelf[0], reqSelf));
                    lastSelfReviveSeenTick = now;

                    // Plays once per episode. It needs the flag clear, previous progress at 0, and
                    // more than 6 ticks since the last stop, so a quick restart does not replay
                    // it.
                    if (!lastSelfReviveSoundPlayed && lastSelfReviveProgress <= 0 && progSelf > 0
                            && Math.abs(now - lastSelfReviveSoundStopTick) > 6) {
                        lastSelfReviveSoundPlayed = true;
                        try {
                            tm_stopSelfReviveSound(mc, now);
                            lastSelfReviveSoundInstance = SimpleSoundInstance.m_119755_(
                                    ModSounds.PLAYER_RECOVERY.get(), 0.65f, 1.0f);
                            mc.m_91106_().m_120367_(lastSelfReviveSoundInstance);
                        } catch (Throwable ignored) {}
                    }

                    lastSelfReviveProgress = progSelf;

                    int barLenSelf = 14;
                    // For example, progress 30 of 60 fills round(30 * 14 / 60) = 7 of 14 cells,
                    // shown as [|||||||.......] 30/60.
                    int filledSelf = (int) Math.round(((double) progSelf) * barLenSelf / reqSelf);
                    if (filledSelf < 0) filledSelf = 0; if (filledSelf > barLenSelf) filledSelf = barLenSelf;
                    StringBuilder barSelf = new StringBuilder();
                    barSelf.append('[');
                    for (int i = 0; i < barLenSelf; i++) barSelf.append(i < filledSelf ? '|' : '.');
                    barSelf.append(']');

                    mc.f_91074_.m_5661_(Component.m_237113_(
                            "Being revived " + barSelf + " " + progSelf + "/" + reqSelf), true);
                    // Returning here skips remote sounds and the local bar, so only one action-bar
                    // message shows.
                    return;
                }
            } catch (Throwable ignored) {
                youAreTarget = false;
            }

            // Not being revived anymore: clear self-revive state
            if (lastSelfReviveProgress > 0 || lastSelfReviveSoundPlayed) {
                // The played flag is kept here and released only after 8 ticks without progress,
                // so a brief gap does not replay the sound.
                lastSelfReviveProgress = 0;
                tm_stopSelfReviveSound(mc, now);
            }
            // If we were being revived but progress disappeared, release state that only matters locally.
            if (lastSelfReviveSoundPlayed && Math.abs(now - lastSelfReviveSeenTick) > 8) {
                lastSelfReviveSoundPlayed = false;
            }
            // Play a nearby-reviver sound for remote downed entities when an ally starts reviving.
            tm_handleRemoteReviveSounds(mc, now);

            // Determine whether you're currently holding your local revive interaction.
            boolean useDown = false;
            try {
                if (mc.f_91066_ != null && mc.f_91066_.f_92095_ != null) useDown = mc.f_91066_.f_92095_.m_90857_();
            } catch (Throwable ignored) {}
            boolean taczInteractDown = tm_isTaczInteractDown(mc);
            boolean keyDown = useDown || taczInteractDown;

            // If you aren't holding revive, don't show/keep a local progress bar or loop the sound.
            if (!keyDown) {
                // Each early exit below resets the same three fields and stops the sound, so the
                // next revive starts clean.
                lastLocalReviveSoundPlayed = false;
                lastLocalReviveProgress = 0;
                lastLocalReviveSeenTick = -9999L;
                tm_stopLocalReviveSound(mc, now);
                return;
            }

            // Only show when you have an active target

            if (lastLocalReviveTargetId < 0) {
                lastLocalReviveSoundPlayed = false;
                lastLocalReviveProgress = 0;
                lastLocalReviveSeenTick = -9999L;
                tm_stopLocalReviveSound(mc, now);
                return;
            }

            // If you haven't recently confirmed you're reviving this target, don't show the HUD or loop the sound.
            if (Math.abs(now - lastLocalReviveIntentTick) > 8) {
                // 8 ticks covers four 2-tick send intervals. Missing more than that counts as no
                // longer reviving.
                lastLocalReviveSoundPlayed = false;
                lastLocalReviveProgress = 0;
                lastLocalReviveSeenTick = -9999L;
                tm_stopLocalReviveSound(mc, now);
                return;
            }

            // Release the "has played" flag if we haven't seen server progress for a while (revive finished, canceled, died, etc.)
            if (lastLocalReviveSoundPlayed && Math.abs(now - lastLocalReviveSeenTick) > 8) {
                lastLocalReviveSoundPlayed = false;
            }

            // A null or short result stops the sound but leaves the played flag set until the
            // 8-tick release.
            int[] rp = ClientState.getReviveProgressFor(lastLocalReviveTargetId, now);
            if (rp == null || rp.length < 2) {
                lastLocalReviveProgress = 0;
                tm_stopLocalReviveSound(mc, now);
                return;
            }

            int progress = rp[0];
            int required = rp[1];

            // The seen tick moves only on positive progress, so zero reports count toward the
            // 8-tick release.
            if (progress > 0) lastLocalReviveSeenTick = now;

            // If server reports 0 progress, stop everything immediately (prevents "stuck loop")
            if (progress <= 0) {
                lastLocalReviveProgress = 0;
                tm_stopLocalReviveSound(mc, now);
                return;
            }

            // Play a single "started reviving" sound when progress first becomes > 0
            if (!lastLocalReviveSoundPlayed && lastLocalReviveProgress <= 0 && progress > 0 && Math.abs(now - lastLocalReviveSoundStopTick) > 6) {
                lastRecoverySoundTick = now;
                lastLocalReviveSoundPlayed = true;
                try {
                    tm_stopLocalReviveSound(mc, now);
                    lastLocalReviveSoundInstance = SimpleSoundInstance.m_119755_(
                            ModSounds.PLAYER_RECOVERY.get(), 0.65f, 1.0f);
                    mc.m_91106_().m_120367_(lastLocalReviveSoundInstance);
                } catch (Throwable ignored) {}
            }
            lastLocalReviveProgress = progress;

            int req = Math.max(1, required);
            int prog = Math.max(0, Math.min(progress, req));

            int barLen = 14;
            int filled = (int) Math.round(((double) prog) * barLen / req);
            if (filled < 0) filled = 0;
            if (filled > barLen) filled = barLen;
            StringBuilder bar = new StringBuilder();
            bar.append('[');
            for (int i = 0; i < barLen; i++) bar.append(i < filled ? '|' : '.');
            bar.append(']');

            // Empty when the entity is not found locally. The text then omits the name.
            String name = "";
            try {
                Entity e = mc.f_91073_.m_6815_(lastLocalReviveTargetId);
                if (e != null) name = e.m_7755_().getString();
            } catch (Throwable ignored) {}

            String text = name.isEmpty()
                    ? ("Reviving " + bar + " " + prog + "/" + req)
                    : ("Reviving " + name + " " + bar + " " + prog + "/" + req);
            mc.f_91074_.m_5661_(Component.m_237113_(text), true);
        } catch (Throwable ignored) {
            // never crash client
        }
    }

    private static void tm_handleRemoteReviveSounds(Minecraft mc, long now) {
        try {
            if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
            // An empty snapshot clears both maps, so every id plays again on its next episode.
            Map<Integer, int[]> snap = ClientState.getReviveProgressSnapshot(now);
            if (snap == null || snap.isEmpty()) {
                if (!lastRemoteReviveSoundTick.isEmpty()) lastRemoteReviveSoundTick.clear();
                if (!lastRemoteReviveProgress.isEmpty()) lastRemoteReviveProgress.clear();
                return;
            }

            // Clean up stale tracking
            HashSet<Integer> active = new HashSet<>(snap.keySet());
            // Drops ids no longer in the snapshot, so the maps do not grow with every downed
            // entity.
            lastRemoteReviveSoundTick.keySet().removeIf(k -> !active.contains(k));
            lastRemoteReviveProgress.keySet().removeIf(k -> !active.contains(k));

            for (var e : snap.entrySet()) {
                Integer id = e.getKey();
                int[] rp = e.getValue();
                if (id == null || rp == null || rp.length < 2) continue;
                int prog = rp[0];
                if (prog <= 0) {
                    lastRemoteReviveProgress.remove(id);
                    continue;
                }

                // Never play for yourself or your current revive target.
                if ((mc.f_91074_ != null && id == mc.f_91074_.m_19879_())) continue;
                // Your own target is skipped only while your intent is fresh, because the local
                // path plays that sound.
                if ((id == lastLocalReviveTargetId) && Math.abs(now - lastLocalReviveIntentTick) <= 8) continue;

                Integer prevProg = lastRemoteReviveProgress.get(id);
                // Progress is recorded before the distance check. An episode that starts out of
                // earshot therefore does not play later when you come within range.
                lastRemoteReviveProgress.put(id, prog);

                // Play once per "revive episode": only when progress first becomes > 0
                if (prevProg != null && prevProg > 0) continue;

                Entity ent = null;
                try { ent = mc.f_91073_.m_6815_(id); } catch (Throwable ignored) { ent = null; }
                if (ent == null) continue;

                double d2 = 0.0;
                try { d2 = mc.f_91074_.m_20280_(ent); } catch (Throwable ignored) { d2 = 0.0; }
                // "not too far, nearby": ~16 blocks
                double hear = 16.0;
                // The squared limit is 256, which is 16 blocks. If distance cannot be computed, d2
                // stays 0 and the sound plays.
                if (d2 > hear * hear) continue;

                lastRemoteReviveSoundTick.put(id, now);
                try {
                    mc.f_91073_.m_7785_(ent.m_20185_(), ent.m_20186_(), ent.m_20189_(), ModSounds.PLAYER_RECOVERY.get(), SoundSource.PLAYERS, 0.65f, 1.0f, false);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }
    }


}
