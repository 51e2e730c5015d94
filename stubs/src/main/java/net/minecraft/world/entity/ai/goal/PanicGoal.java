// Stand-in for Minecraft's goal of running about after being hurt.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean m_8036_() {
        // Only an attacker starts panic here; vanilla also panics on fire or when freezing.
        return mob.hurtTime > 0 && mob.getLastHurtByMob() != null;
    }

    @Override
    public boolean m_8045_() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void m_8056_() {
        mob.getNavigation().moveTo(mob.getX() + mob.getRandom().nextInt(11) - 5, mob.getY(),
                mob.getZ() + mob.getRandom().nextInt(11) - 5, speedModifier);
    }
}
