// Stand-in for Forge's living entity event base and its per-tick event.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    private final LivingEntity entity;

    protected LivingEvent(LivingEntity entity) {
        super(entity);
        this.entity = entity;
    }

    @Override
    public LivingEntity getEntity() {
        return entity;
    }

    /** Posted each tick of a living entity; cancelling skips its tick. */
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
