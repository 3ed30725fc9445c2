// Stand-in for Minecraft's Player (the game cannot be had here): profile, inventory, held item, and the messages the player is shown.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** A line the player was shown: in chat, or on the action bar. */
    public record Message(String text, boolean actionBar) {
        @Override
        public String toString() {
            return (actionBar ? "[action bar] " : "[chat] ") + text;
        }
    }

    private final GameProfile profile;
    private final List<ItemStack> inventory = new ArrayList<>();
    private int selected;
    private boolean creative;
    public final List<Message> messages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        for (int i = 0; i < 36; i++) inventory.add(ItemStack.f_41583_);
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    @Override
    public String getScoreboardName() {
        return profile.getName();
    }

    public void m_5661_(Component message, boolean actionBar) {
        messages.add(new Message(message.getString(), actionBar));
    }

    /**
     * Always false here, since nothing sets creative; in the game this follows the player's game
     * mode.
     */
    public boolean m_7500_() {
        return creative;
    }

    // ── inventory ──

    public List<ItemStack> getInventory() {
        return inventory;
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.get(selected);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.set(selected, stack); else super.setItemInHand(hand, stack);
    }

    /**
     * Puts the whole stack into the first empty slot, without first merging it into a matching
     * stack as the game does.
     */
    public boolean m_36356_(ItemStack stack) {
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).m_41619_()) {
                inventory.set(i, stack);
                return true;
            }
        }
        return false;
    }

    /**
     * randomly is ignored and the item gets no throw motion, unlike the game.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean randomly) {
        ItemEntity item = new ItemEntity(EntityType.ITEM, m_9236_());
        item.setItem(stack);
        item.m_6034_(m_20185_(), m_20188_() - 0.3, m_20189_());
        m_9236_().m_7967_(item);
        return item;
    }

    /** Right-click on an entity with the item in the given hand, as the game hands it to the item. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        ItemStack stack = hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
        if (stack.m_41619_() || !(target instanceof LivingEntity living)) return InteractionResult.PASS;
        return stack.m_41720_().m_6880_(stack, this, living, hand);
    }
}
