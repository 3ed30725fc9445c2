/*
 * Each mob gets a reaction state, keyed by its UUID in a shared concurrent map. Three kinds of
 * reaction are held back by a per-mob delay of reactionTicks ticks: a new enemy, a changed
 * directive and a fresh hurt. Every public gate gets its state through stateFor, which rolls the
 * delay again whenever the config values change. The gate then compares the current tick with a
 * stored ready tick. Entries leave the map only through clear and clearAll.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Applies per-mob reaction-time delays before AI reacts to new enemies, directives or damage. */
public final class ReactionController {
    private ReactionController() {}

    private static final class ReactionState {
        /**
         * -1 means the delay has not been rolled yet; 0 means no delay, and every gate then
         * returns true at once.
         */
        int reactionTicks = -1;
        UUID lastEnemyId;
        long enemyReadyTick;
        TeamOrders.Order lastOrder = TeamOrders.Order.NONE;
        long directiveReadyTick;
        int lastHurtTimestamp = Integer.MIN_VALUE;
        long fleeReadyTick;
        /**
         * The cached config values are the ones the current delay was rolled with, so any
         * difference resets reactionTicks to -1 and forces a new roll.
         */
        boolean cachedEnabled;
        int cachedMin;
        int cachedMax;
    }

    private static final Map<UUID, ReactionState> STATES = new ConcurrentHashMap<>();

    private static ReactionState stateFor(Mob mob) {
        if (mob == null) {
            ReactionState state = new ReactionState();
            state.reactionTicks = 0;
            state.cachedEnabled = false;
            return state;
        }
        UUID id = mob.m_20148_();
        ReactionState state = STATES.computeIfAbsent(id, unused -> new ReactionState());
        initialiseReactionTicks(mob, state);
        return state;
    }

    private static void initialiseReactionTicks(Mob mob, ReactionState state) {
        boolean enabled = TeamConfig.COMMON.enableReactionDelay.get();
        // The bounds are clamped so min is at least 0 and max is at least min; for example, min 10
        // with max 5 gives a fixed delay of 10.
        int minConfig = Math.max(0, TeamConfig.COMMON.reactionMinTicks.get());
        int maxConfig = Math.max(minConfig, TeamConfig.COMMON.reactionMaxTicks.get());
        if (state.cachedEnabled != enabled || state.cachedMin != minConfig || state.cachedMax != maxConfig) {
            state.reactionTicks = -1;
            state.cachedEnabled = enabled;
            state.cachedMin = minConfig;
            state.cachedMax = maxConfig;
        }
        if (!enabled) {
            state.reactionTicks = 0;
            return;
        }
        if (state.reactionTicks >= 0) return;
        if (minConfig == maxConfig) {
            state.reactionTicks = minConfig;
        } else {
            // The bound counts the values from min to max inclusive: min 5 and max 15 give a bound
            // of 11, and the result is added to 5.
            int bound = (maxConfig - minConfig) + 1;
            state.reactionTicks = minConfig + mob.m_217043_().m_188503_(bound);
        }
    }

    private static long currentTick(Mob mob) {
        // A mob with no level reads tick 0.
        return mob.m_9236_() != null ? mob.m_9236_().m_46467_() : 0L;
    }

    public static void clear(LivingEntity entity) {
        if (entity == null) return;
        STATES.remove(entity.m_20148_());
    }

    public static void clearAll() {
        STATES.clear();
    }

    public static void resetEnemy(Mob mob) {
        if (mob == null) return;
        ReactionState state = stateFor(mob);
        state.lastEnemyId = null;
        state.enemyReadyTick = 0;
    }

    public static boolean canReactToEnemy(Mob mob, LivingEntity enemy) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0 || enemy == null) {
            state.lastEnemyId = enemy == null ? null : enemy.m_20148_();
            state.enemyReadyTick = 0;
            return true;
        }
        UUID enemyId = enemy.m_20148_();
        long now = currentTick(mob);
        if (!enemyId.equals(state.lastEnemyId)) {
            // Example with a 20-tick delay: a first enemy at tick 100 is ready at 120. Switching
            // at 110 keeps 120, but switching at 130 sets 150.
            if (state.lastEnemyId == null || now > state.enemyReadyTick) state.enemyReadyTick = now + state.reactionTicks; // switching enemies within the window keeps it
            state.lastEnemyId = enemyId;
        }
        return now >= state.enemyReadyTick;
    }

    public static boolean canReactToDirective(Mob mob, TeamOrders.Order order) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0 || order == null || order == TeamOrders.Order.NONE) {
            state.lastOrder = order == null ? TeamOrders.Order.NONE : order;
            state.directiveReadyTick = 0;
            return true;
        }
        long now = currentTick(mob);
        // Unlike the enemy gate, every change of order restarts the full wait and refuses on that
        // call, even mid-wait.
        if (order != state.lastOrder) {
            state.lastOrder = order;
            state.directiveReadyTick = now + state.reactionTicks;
            return false;
        }
        return now >= state.directiveReadyTick;
    }

    public static boolean canReactToFlee(Mob mob) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0) {
            state.lastHurtTimestamp = mob.m_21213_();
            state.fleeReadyTick = 0;
            return true;
        }
        LivingEntity attacker = mob.m_21188_();
        if (attacker == null) {
            // Resetting the stamp to MIN_VALUE makes the stamp seen when an attacker next appears
            // count as new, so that hit starts a fresh wait.
            state.lastHurtTimestamp = Integer.MIN_VALUE;
            state.fleeReadyTick = 0;
            return true;
        }
        long now = currentTick(mob);
        int hurtStamp = mob.m_21213_();
        // A changed hurt stamp counts as a new hit, and each hit restarts the wait, so repeated
        // hits keep putting off fleeing.
        if (hurtStamp != state.lastHurtTimestamp) {
            state.lastHurtTimestamp = hurtStamp;
            state.fleeReadyTick = now + state.reactionTicks;
            return false;
        }
        return now >= state.fleeReadyTick;
    }
}
