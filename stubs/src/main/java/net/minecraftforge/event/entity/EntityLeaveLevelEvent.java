// Stand-in for Forge's event posted when an entity is taken out of a level.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityLeaveLevelEvent extends EntityEvent {
    /**
     * Carries no level, unlike Forge's getLevel().
     */
    public EntityLeaveLevelEvent(Entity entity) {
        super(entity);
    }
}
