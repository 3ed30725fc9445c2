// Stand-in for Minecraft's Block (the game cannot be had here): a kind of block, solid or not, with its item form.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final boolean solid;
    private final boolean water;
    private final BlockState defaultState;
    private Item item;

    public Block(boolean solid, boolean water) {
        this.solid = solid;
        this.water = water;
        this.defaultState = new BlockState(this);
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isWater() {
        return water;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    void setItem(Item item) {
        this.item = item;
    }

    @Override
    public Item m_5456_() {
        return item != null ? item : net.minecraft.world.item.Items.f_41852_;
    }
}
