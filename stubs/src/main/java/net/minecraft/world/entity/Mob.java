// Stand-in for Minecraft's mob: a living entity with a target and a home area it keeps to.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private int restrictRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** Keeps the mob within the radius of the centre. */
    public void restrictTo(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public void m_21446_(BlockPos center, int radius) {
        restrictTo(center, radius);
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    /** The radius of the home area, or -1 when the mob roams freely. */
    public float getRestrictRadius() {
        return restrictRadius;
    }
}
