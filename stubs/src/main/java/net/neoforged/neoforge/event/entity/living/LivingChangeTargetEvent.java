// Stand-in for NeoForge's target change event.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity target) {
        super(entity);
        this.newTarget = target;
    }

    /**
     * There is no setter here, unlike NeoForge's setNewAboutToBeSetTarget, so a handler cannot
     * redirect the target.
     */
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }
}
