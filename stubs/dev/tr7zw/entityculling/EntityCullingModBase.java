// Stand-in for Entity Culling's EntityCullingModBase (the mod cannot be had here): culls the entities that blocks hide from the camera, except those a whitelist function or a timeout keeps.
package dev.tr7zw.entityculling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import dev.tr7zw.entityculling.access.Cullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class EntityCullingModBase {
    public static EntityCullingModBase instance = new EntityCullingModBase();

    private final List<Function<Entity, Boolean>> dynamicWhitelist = new ArrayList<>();

    public void addDynamicEntityWhitelist(Function<Entity, Boolean> function) {
        dynamicWhitelist.add(function);
    }

    /** Plumbing: the culling pass before a frame: an entity is culled when no block-free ray joins the camera to its eyes or its middle, unless it is kept. */
    public void cull(Level level, Vec3 camera, Iterable<Entity> entities) {
        for (Entity e : entities) {
            Cullable c = (Cullable) e;
            AABB b = e.m_20191_();
            Vec3 middle = new Vec3((b.minX + b.maxX) / 2, (b.minY + b.maxY) / 2, (b.minZ + b.maxZ) / 2);
            boolean kept = c.isForcedVisible() || dynamicWhitelist.stream().anyMatch(f -> Boolean.TRUE.equals(f.apply(e)));
            c.setCulled(!kept && !seen(level, camera, e.m_146892_(), e) && !seen(level, camera, middle, e));
        }
    }

    private static boolean seen(Level level, Vec3 camera, Vec3 point, Entity e) {
        return level.m_45547_(new ClipContext(camera, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).m_6662_() == HitResult.Type.MISS;
    }
}
