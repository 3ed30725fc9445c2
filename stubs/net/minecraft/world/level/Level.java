// Stand-in for Minecraft's Level (the game cannot be had here): its entities, a sparse block map over a flat stone floor (y < 0), game time and the world border.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, BlockGetter, EntityGetter {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "overworld"));

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public abstract MinecraftServer m_7654_();

    public abstract Scoreboard m_6188_();

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /**
     * Fixed for every dimension here, as is the build top below; the game takes both from the
     * dimension type.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    // ── blocks ──

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos.m_7949_());
        if (s != null) return s;
        // Unset positions below y 0 are stone and all others air, with no void air outside the
        // build limits as in the game.
        return (pos.m_123342_() < 0 ? Blocks.STONE : Blocks.f_50016_).defaultBlockState();
    }

    /**
     * Only stores the state and always returns true, with no neighbour updates, unlike the game.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos.m_7949_(), state);
        return true;
    }

    /** The height above the top block of the column (the floor is at 0). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: only placed non-air blocks count, and the result is at
        // least 0.
        int top = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == x && p.m_123343_() == z && !e.getValue().m_60795_()) top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** The sounds played in this level (where, what, how loud, when), for mods that listen to them. */
    public final List<PlayedSound> playedSounds = new ArrayList<>();

    public record PlayedSound(BlockPos pos, SoundEvent sound, float volume, long gameTime) {
    }

    /** Plays a sound at a position: recorded with the game time. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only recorded: the excepted player, source and pitch are ignored, and nothing reaches
        // players.
        playedSounds.add(new PlayedSound(BlockPos.m_274561_(x, y, z), sound, volume, gameTime));
    }

    // ── entities ──

    /** Adds the entity unless a Forge EntityJoinLevelEvent handler cancels it. */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_());
    }

    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> getEntityList() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            T t = test.tryCast(e);
            if (t != null && e.m_20191_().m_82381_(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** One game tick: time advances, the border moves, every entity ticks. */
    public void tick() {
        gameTime++;
        worldBorder.tick();
        for (Entity e : getEntityList()) {
            if (!e.m_213877_()) e.tick();
        }
    }
}
