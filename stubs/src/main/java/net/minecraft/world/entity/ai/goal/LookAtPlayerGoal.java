// Stand-in for Minecraft's goal of looking at a nearby entity of a kind.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    protected LivingEntity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
    }

    @Override
    public boolean m_8036_() {
        // Runs whenever anything is in range; vanilla rolls a small chance and picks the nearest.
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance),
                e -> e != mob).stream().findFirst().orElse(null);
        return lookAt != null;
    }

    @Override
    public void m_8037_() {
        double dx = lookAt.getX() - mob.getX();
        double dz = lookAt.getZ() - mob.getZ();
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
    }
}
