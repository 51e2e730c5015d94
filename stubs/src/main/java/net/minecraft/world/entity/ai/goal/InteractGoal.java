// Stand-in for Minecraft's goal of looking at a nearby entity now and then.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class InteractGoal extends LookAtPlayerGoal {
    public InteractGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        // probability is ignored here, unlike Minecraft's start chance.
        super(mob, lookAtType, lookDistance);
    }
}
