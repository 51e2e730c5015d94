// Stand-in for Minecraft's goal of swimming up in water (the stand-in level has no water to swim in).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        // Lava is not checked and the mob never jumps here, unlike Minecraft.
        return mob.isInWater();
    }
}
