// Stand-in for Minecraft's BlockBehaviour (the game cannot be had here): the state base with the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final Block block;

        protected BlockStateBase(Block block) {
            this.block = block;
        }

        public boolean m_60795_() {
            return block == net.minecraft.world.level.block.Blocks.f_50016_;
        }

        /** A full cube for a solid block, nothing otherwise. */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return block.isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
        }

        public FluidState getFluidState() {
            return block.isWater() ? FluidState.WATER : FluidState.EMPTY;
        }
    }
}
