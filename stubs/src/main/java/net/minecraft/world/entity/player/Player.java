// Stand-in for Minecraft's player: inventory (main hand is the selected slot), food, messages shown to them.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getItem(inventory.selected) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    public boolean canEat(boolean always) {
        return always || foodData.needsFood();
    }

    @Override
    public ItemStack eat(Level level, ItemStack food) {
        if (food.getItem().getFoodProperties() != null) {
            foodData.eat(food.getItem().getFoodProperties());
        }
        return super.eat(level, food);
    }

    /** Shows a message to this player, in chat or above the hot bar. */
    public abstract void displayClientMessage(Component message, boolean actionBar);

    public void m_5661_(Component message, boolean actionBar) {
        displayClientMessage(message, actionBar);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void m_213846_(Component message) {
        sendSystemMessage(message);
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        playSound(sound, volume, pitch);
    }

    /** Drops the stack into the level at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }
}
