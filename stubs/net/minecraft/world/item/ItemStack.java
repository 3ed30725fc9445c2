// Stand-in for Minecraft's ItemStack (the game cannot be had here): an item, a count and its NBT tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_);

    private final Item item;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this.item = item == null ? Items.f_41852_ : item.m_5456_();
    }

    public boolean m_41619_() {
        return item == Items.f_41852_;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public UseAnim m_41780_() {
        return item.getUseAnimation();
    }

    public boolean m_41782_() {
        return tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** The item's English name from the language files on the class path, or its id. */
    public Component m_41786_() {
        return Component.m_237113_(net.minecraft.locale.Language.itemName(item));
    }

    @Override
    public String toString() {
        return item + (tag != null ? tag.toString() : "");
    }
}
