// Stand-in for Minecraft's goal of walking back into the home area.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean m_8036_() {
        return !mob.isWithinRestriction();
    }

    @Override
    public boolean m_8045_() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void m_8056_() {
        BlockPos home = mob.getRestrictCenter();
        // Heads for the centre itself; vanilla aims at a random spot toward it.
        mob.getNavigation().moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, speedModifier);
    }
}
