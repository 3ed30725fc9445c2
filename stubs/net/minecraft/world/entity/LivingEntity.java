// Stand-in for Minecraft's LivingEntity (the game cannot be had here): health, attributes, effects, held items and damage through Forge's hurt and death events.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import cc.xypp.battery_shield.api.ILivingEntityA;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity implements ILivingEntityA {
    private final AttributeMap attributes;
    private float health;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private boolean usingItem;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    private final RandomSource random = RandomSource.create();
    protected boolean dead;
    private float shield, maxShield;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type.attributes);
        this.health = m_21233_();
    }

    // Battery Shield's members, which its mixin adds to every living entity in the game
    @Override
    public float battery_shield$getShield() {
        return shield;
    }

    @Override
    public float battery_shield$getMaxShield() {
        return maxShield;
    }

    /** Plumbing: the shield Battery Shield's gear would give (points left of the most). */
    public void setShield(float shield, float maxShield) {
        this.shield = shield;
        this.maxShield = maxShield;
    }

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0f, Math.min(m_21233_(), health));
    }

    public float m_21233_() {
        return (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public int m_21230_() {
        return (int) Math.floor(attributes.getValue(Attributes.ARMOR));
    }

    public RandomSource m_217043_() {
        return random;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    // ── items ──

    public ItemStack m_21205_() {
        return mainHand;
    }

    public ItemStack m_21206_() {
        return offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    public boolean m_6117_() {
        return usingItem;
    }

    public void m_6672_(InteractionHand hand) {
        usingItem = !(hand == InteractionHand.MAIN_HAND ? mainHand : offHand).m_41619_();
    }

    public void m_5810_() {
        usingItem = false;
    }

    // ── effects ──

    public boolean m_7292_(MobEffectInstance inst) {
        MobEffectInstance old = effects.get(inst.getEffect());
        if (old != null && old.getAmplifier() > inst.getAmplifier()) return false;
        effects.put(inst.getEffect(), inst);
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    /** Speed factor from Slowness, as the game's attribute modifier (-15% a level) would give. */
    public double slownessFactor() {
        MobEffectInstance s = effects.get(MobEffects.f_19597_);
        return s == null ? 1.0 : Math.max(0.0, 1.0 - 0.15 * (s.getAmplifier() + 1));
    }

    // ── combat ──

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /** Line of sight from eye to eye through the level's blocks, as the game checks it (128 blocks at most). */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        if (m_146892_().m_82554_(other.m_146892_()) > 128.0) return false;
        ClipContext ctx = new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        return m_9236_().m_45547_(ctx).m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0f;
    }

    /** Damage as Forge runs it: LivingHurtEvent may cancel or change the amount; lethal damage posts LivingDeathEvent, which may cancel the death. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().f_46443_ || dead || health <= 0f) return false;
        if (isInvulnerable() && !source.isBypassInvulnerability()) return false;
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) m_6703_(attacker);
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return true; // the game still counts the hit: only actuallyHurt stops
        amount = hurt.getAmount();
        if (amount <= 0f) return false;
        if (!source.isBypassArmor()) amount = amount * (1f - Math.min(20f, m_21230_()) / 25f);
        m_21153_(health - amount);
        if (health <= 0f) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        m_142687_(RemovalReason.KILLED);
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /** One game tick: Forge's LivingTickEvent (cancelable) first, then motion and effects. */
    @Override
    public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        effects.values().removeIf(MobEffectInstance::tickDown);
        aiStep();
    }

    /** What the entity does for itself each tick; mobs run their AI here. */
    protected void aiStep() {
    }
}
