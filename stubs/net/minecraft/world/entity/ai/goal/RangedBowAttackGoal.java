// Stand-in for Minecraft's RangedBowAttackGoal (the game cannot be had here): a bow user shoots as a ranged attacker does.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal extends RangedAttackGoal {
    public RangedBowAttackGoal(RangedAttackMob mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        super(mob, speedModifier, attackIntervalMin, attackRadius);
    }
}
