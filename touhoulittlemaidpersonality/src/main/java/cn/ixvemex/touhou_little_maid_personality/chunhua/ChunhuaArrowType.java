/*
 * Defines five arrow variants. Each pairs a display name, the particle the entity emits in flight
 * and a base damage value. The entity stores a variant by ordinal, and create builds an arrow of
 * this variant for a shooter.
 */
package cn.ixvemex.touhou_little_maid_personality.chunhua;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public enum ChunhuaArrowType {
    SAKURA("\u843d\u6a31", ParticleTypes.f_123808_, 15.0D),
    WEAK("\u865a\u6a31", ParticleTypes.f_123806_, 12.0D),
    FROST("\u971c\u6a31", ParticleTypes.f_175821_, 11.0D),
    VENOM("\u8680\u6a31", ParticleTypes.f_123771_, 11.0D),
    THUNDER("\u60ca\u96f7\u6a31", ParticleTypes.f_175830_, 20.0D);

    public final SimpleParticleType hitParticle;
    public final String displayName;
    public final double baseDamage;

    ChunhuaArrowType(String displayName, SimpleParticleType hitParticle, double baseDamage) {
        this.displayName = displayName;
        this.hitParticle = hitParticle;
        this.baseDamage = baseDamage;
    }

    /**
     * Clamps id into 0..4, so -1 gives SAKURA and 9 gives THUNDER instead of throwing.
     */
    public static ChunhuaArrowType byId(int id) {
        ChunhuaArrowType[] types = values();
        return types[Mth.m_14045_(id, 0, types.length - 1)];
    }

    public ChunhuaArrowEntity create(Level level, LivingEntity shooter) {
        return new ChunhuaArrowEntity(level, shooter, this);
    }
}
