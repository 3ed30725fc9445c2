// Stand-in for Minecraft's PathNavigation (the game cannot be had here): paths found breadth-first through the level's blocks, walked at the mob's speed each tick.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};

    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A cell a mob can stand in: its feet and head blocks have no collision shape. */
    protected boolean passable(BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_();
    }

    /** A path to within `accuracy` blocks of the target (or of the cell on top of a solid target), searched breadth-first within the mob's follow range; null when none is reachable. */
    public Path m_26524_(double x, double y, double z, int accuracy) {
        BlockPos target = BlockPos.m_274561_(x, y, z);
        if (!passable(target) && passable(target.m_7494_())) target = target.m_7494_(); // a solid block is reached by standing on it, where the game's path ends
        BlockPos start = mob.m_20183_();
        int range = (int) Math.ceil(mob.m_21204_().getValue(Attributes.FOLLOW_RANGE)) + 16;
        if (Math.sqrt(start.m_123331_(target)) > range || !anyPassableNear(target, accuracy)) return null;
        int minY = Math.min(start.m_123342_(), target.m_123342_()) - 1, maxY = Math.max(start.m_123342_(), target.m_123342_()) + 1;
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        cameFrom.put(start, start);
        open.add(start);
        while (!open.isEmpty() && cameFrom.size() < 40000) {
            BlockPos p = open.poll();
            if (Math.abs(p.m_123341_() - target.m_123341_()) <= accuracy && Math.abs(p.m_123342_() - target.m_123342_()) <= accuracy
                    && Math.abs(p.m_123343_() - target.m_123343_()) <= accuracy) {
                List<Node> nodes = new ArrayList<>();
                for (BlockPos c = p; !c.equals(start); c = cameFrom.get(c)) nodes.add(new Node(c.m_123341_(), c.m_123342_(), c.m_123343_()));
                Collections.reverse(nodes);
                if (nodes.isEmpty()) nodes.add(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
                return new Path(nodes);
            }
            for (int[] s : STEPS) {
                BlockPos n = p.m_7918_(s[0], s[1], s[2]);
                if (n.m_123342_() < minY || n.m_123342_() > maxY || cameFrom.containsKey(n)) continue;
                if (Math.sqrt(n.m_123331_(start)) > range || !passable(n)) continue;
                cameFrom.put(n, p);
                open.add(n);
            }
        }
        return null;
    }

    private boolean anyPassableNear(BlockPos target, int accuracy) {
        for (int dx = -accuracy; dx <= accuracy; dx++)
            for (int dy = -accuracy; dy <= accuracy; dy++)
                for (int dz = -accuracy; dz <= accuracy; dz++)
                    if (passable(target.m_7918_(dx, dy, dz))) return true;
        return false;
    }

    /** As the game's GroundPathNavigation: a solid target block stands for the first open block above it. */
    public Path m_7864_(BlockPos pos, int accuracy) {
        while (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) pos = pos.m_7494_();
        return m_26524_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, accuracy);
    }

    public boolean m_26536_(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity target, double speed) {
        return m_26536_(m_26524_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1), speed);
    }

    public boolean m_26571_() {
        return path == null || path.isDone();
    }

    public void m_26573_() {
        path = null;
    }

    public Path getPath() {
        return path;
    }

    /** Walks toward the next node at movement speed times the speed modifier, in blocks a tick. */
    public void tick() {
        if (m_26571_()) return;
        double step = mob.m_21204_().getValue(Attributes.f_22279_) * speedModifier * mob.slownessFactor();
        while (step > 1.0E-6 && !path.isDone()) {
            Node n = path.nextNode();
            double tx = n.f_77271_ + 0.5 - mob.m_20185_(), ty = n.f_77272_ - mob.m_20186_(), tz = n.f_77273_ + 0.5 - mob.m_20189_();
            double d = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (d <= step) {
                mob.m_6034_(n.f_77271_ + 0.5, n.f_77272_, n.f_77273_ + 0.5);
                path.advance();
                step -= d;
            } else {
                mob.m_6034_(mob.m_20185_() + tx / d * step, mob.m_20186_() + ty / d * step, mob.m_20189_() + tz / d * step);
                step = 0;
            }
            mob.m_146922_((float) (Math.toDegrees(Math.atan2(tz, tx)) - 90.0));
        }
    }
}
