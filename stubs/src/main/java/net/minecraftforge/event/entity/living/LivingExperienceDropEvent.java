// Stand-in for Forge's event posted with the experience a dying living entity is about to drop.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingExperienceDropEvent extends LivingEvent {
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int droppedExperience) {
        super(entity);
        this.droppedExperience = droppedExperience;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
