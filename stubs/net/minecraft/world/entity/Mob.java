// Stand-in for Minecraft's Mob (the game cannot be had here): goal and target selectors, navigation, controls and the target, run each tick as the game does.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected PathNavigation navigation;
    private final LookControl lookControl = new LookControl(this);
    private final MoveControl moveControl = new MoveControl(this);
    private final JumpControl jumpControl = new JumpControl(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean noAi, persistenceRequired, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        registerGoals();
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    /** The game's own goals of this kind of mob. */
    protected void registerGoals() {
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public JumpControl m_21569_() {
        return jumpControl;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    /** Sets the target through Forge's LivingChangeTargetEvent, which may cancel or replace it. */
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent ev = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        this.target = ev.getNewTarget();
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean doHurtTarget(Entity target) {
        // Damage here is only the ATTACK_DAMAGE attribute; the game's doHurtTarget also adds
        // enchantment bonuses, knockback and fire, which this stub leaves out.
        float dmg = (float) m_21204_().getValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        return target.m_6469_(m_269291_().mobAttack(this), dmg);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /** The mob's AI as the game runs it: sensing, targets, goals, navigation, then the controls. */
    @Override
    protected void aiStep() {
        if (noAi || !m_6084_()) return;
        sensing.tick();
        // Goal start and stop choices run every tick here, while the game re-runs them only every
        // other tick and otherwise just ticks the running goals.
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
}
