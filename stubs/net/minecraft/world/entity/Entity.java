// Stand-in for Minecraft's Entity (the game cannot be had here): only the members this mod calls, plus the plain state the stand-in world keeps.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.tr7zw.entityculling.access.Cullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity implements Cullable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int f_19797_;
    public boolean f_19862_;
    private final Set<String> tags = new LinkedHashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private Component customName;
    private Pose pose = Pose.STANDING;
    private boolean swimming, invisible, silent, noGravity, invulnerable, shiftKeyDown;
    private RemovalReason removalReason;
    private boolean culled;
    private long keptVisibleUntil = Long.MIN_VALUE;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // Entity Culling's members, which its mixin adds to every entity in the game
    @Override
    public boolean isCulled() {
        return culled;
    }

    @Override
    public void setCulled(boolean culled) {
        this.culled = culled;
    }

    @Override
    public void setTimeout() {
        // Counts twenty ticks of level time, where Entity Culling's mixin times one second of wall
        // clock.
        keptVisibleUntil = level.m_46467_() + 20;
    }

    @Override
    public boolean isForcedVisible() {
        return level != null && level.m_46467_() < keptVisibleUntil;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public String m_20149_() {
        return uuid.toString();
    }

    /** The name the scoreboard knows this entity by: its UUID, a player's name for players. */
    public String getScoreboardName() {
        return m_20149_();
    }

    // ── position and movement ──

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public float m_20206_() {
        return pose == Pose.SWIMMING ? Math.min(0.6f, type.height) : type.height;
    }

    public float m_20192_() {
        // A player gets 1.8 × 0.85 = 1.53 here, where Minecraft gives a standing player 1.62.
        return m_20206_() * 0.85f;
    }

    public double m_20188_() {
        return y + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public Vec3 m_20299_(float partialTicks) {
        // Ignores partialTicks; Minecraft interpolates between the last tick's position and this
        // one's.
        return m_146892_();
    }

    public AABB m_20191_() {
        double w = type.width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    public double m_20238_(Vec3 v) {
        return m_20182_().m_82557_(v);
    }

    public double m_20280_(Entity e) {
        return m_20238_(e.m_20182_());
    }

    public float m_20270_(Entity e) {
        return (float) Math.sqrt(m_20280_(e));
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        // Clamps to −90..90, where Minecraft's setter stores the value as given and clamps only
        // when the entity turns.
        this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** The unit vector the entity looks along, from its pitch and yaw as the game computes it. */
    public Vec3 m_20252_(float partialTicks) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        double cp = Math.cos(p);
        return new Vec3(Math.sin(yw) * cp, -Math.sin(p), Math.cos(yw) * cp);
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0f);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 v) {
        this.deltaMovement = v;
    }

    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** One game tick: counts the tick and applies the horizontal motion, damped as on the ground. */
    public void tick() {
        f_19797_++;
        // Moves only in x and z, with no gravity or collisions, then keeps 0.546 of the speed (the
        // game's ground damping of 0.91 × 0.6), so 1.0 becomes 0.546.
        if (deltaMovement.m_82556_() > 1.0E-6) {
            m_6034_(x + deltaMovement.f_82479_, y, z + deltaMovement.f_82481_);
            deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.546, 0, deltaMovement.f_82481_ * 0.546);
        }
    }

    // ── flags, tags, names ──

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        Object inst = capabilities.get(cap);
        return inst == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) inst);
    }

    /** Forge plumbing: what an AttachCapabilitiesEvent handler gives this entity. */
    public <T> void attachCapability(Capability<T> cap, T instance) {
        capabilities.put(cap, instance);
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void m_20282_(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean m_6067_() {
        // Also true for the swimming flag alone, where Minecraft checks only the SWIMMING pose.
        return swimming || pose == Pose.SWIMMING;
    }

    public boolean m_20072_() {
        // Counts any fluid in the feet block, lava too, where Minecraft tracks contact with water
        // on each tick.
        return level != null && !level.m_6425_(m_20183_()).isEmpty();
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_5833_() {
        return false;
    }

    public Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(getScoreboardName());
    }

    // ── life ──

    public DamageSources m_269291_() {
        return new DamageSources();
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", " + m_20182_() + "]";
    }
}
