// Stand-in for Forge's event posted with the item entities a dead living entity is about to drop; handlers may
// change the list, and cancelling drops nothing.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

import java.util.Collection;

public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, Collection<ItemEntity> drops) {
        super(entity);
        this.drops = drops;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
