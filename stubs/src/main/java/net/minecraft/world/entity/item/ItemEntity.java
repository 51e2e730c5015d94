// Stand-in for Minecraft's dropped item.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        // Starts still here; Minecraft gives a new drop a small random push.
        setPos(x, y, z);
        this.item = item;
    }

    /**
     * Never counts down here; Minecraft lowers it each tick.
     */
    private int pickupDelay;

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void m_32010_(int ticks) {
        setPickUpDelay(ticks);
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** The usual short wait before a dropped item can be picked up. */
    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public void m_32060_() {
        setDefaultPickUpDelay();
    }

    private java.util.UUID thrower;

    public void setThrower(Entity thrower) {
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    /** Who threw the item, while that entity is in the level. */
    public Entity getOwner() {
        if (thrower == null || level() == null) {
            return null;
        }
        for (Entity entity : level().getAllEntities()) {
            if (thrower.equals(entity.getUUID())) {
                return entity;
            }
        }
        return null;
    }
}
