// Stand-in for Minecraft's ClipContext (the game cannot be had here): a ray from one point to another and what stops it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether the ray stops at this block: on its collision shape, or on water when fluids count. */
    boolean blocks(BlockState state, BlockGetter level, BlockPos pos) {
        if (!state.m_60812_(level, pos).m_83281_()) return true;
        return fluid != Fluid.NONE && !state.getFluidState().isEmpty();
    }

    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE, ANY
    }
}
