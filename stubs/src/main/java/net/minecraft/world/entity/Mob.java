// Stand-in for Minecraft's mob (a living entity with a target).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private int restrictRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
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

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.ATTACK_SPEED);
    }

    public static AttributeSupplier.Builder m_21552_() {
        return createMobAttributes();
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Changes the target as the target change events allow. */
    public void setTarget(LivingEntity target) {
        LivingEntity changed = net.neoforged.neoforge.common.CommonHooks.onChangeTarget(this, target);
        this.target = net.minecraftforge.common.ForgeHooks.onLivingChangeTarget(this, this.target, changed);
    }
}
