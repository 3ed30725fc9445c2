// Stand-in for Minecraft's RangedCrossbowAttackGoal (the game cannot be had here): a crossbow user shoots each time its crossbow is charged (a second).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedCrossbowAttackGoal extends RangedAttackGoal {
    public RangedCrossbowAttackGoal(RangedAttackMob mob, double speedModifier, float attackRadius) {
        super(mob, speedModifier, 20, attackRadius);
    }
}
