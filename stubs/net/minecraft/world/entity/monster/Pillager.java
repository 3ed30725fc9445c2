// Stand-in for Minecraft's Pillager (the game cannot be had here): a monster that holds a crossbow and shoots.
package net.minecraft.world.entity.monster;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pillager extends Monster implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
        setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CROSSBOW));
    }

    /** A pillager's goals: shoot the target from 8 blocks, look at players, target the nearest player in sight. */
    @Override
    protected void registerGoals() {
        f_21345_.m_25352_(3, new RangedCrossbowAttackGoal(this, 1.0, 8.0f));
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 15.0f));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** A crossbow bolt: the target is hit when the shooter sees it. */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (m_142582_(target)) target.m_6469_(m_269291_().arrow(this, this), (float) m_21204_().getValue(Attributes.ATTACK_DAMAGE));
    }
}
