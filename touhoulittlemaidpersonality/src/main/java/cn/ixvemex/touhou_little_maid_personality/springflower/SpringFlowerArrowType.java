package cn.ixvemex.touhou_little_maid_personality.springflower;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The five kinds of Spring Flower petal, cycled by the fan's shared rotation.
 * <ul>
 *   <li>{@link #SAKURA}  — no secondary effect</li>
 *   <li>{@link #WEAK}    — weakness</li>
 *   <li>{@link #FROST}   — slowness</li>
 *   <li>{@link #VENOM}   — poison</li>
 *   <li>{@link #THUNDER} — knocks the target away and up</li>
 * </ul>
 * Per-type gameplay lives in {@link SpringFlowerArrowEntity}; the enum only
 * carries the display name, the in-flight trail particle, and the base damage.
 */
public enum SpringFlowerArrowType {
    /**
     * Order matters: ordinals are synced, saved, and drive the shared cycle, so new types should
     * go at the end.
     */
    SAKURA(
            "message.touhou_little_maid_personality.fallen_cherry_arrow",
            ParticleTypes.ENCHANTED_HIT, 15.0),
    WEAK(
            "message.touhou_little_maid_personality.phantom_cherry_arrow",
            ParticleTypes.EFFECT, 12.0),
    FROST(
            "message.touhou_little_maid_personality.frost_cherry_arrow",
            ParticleTypes.SNOWFLAKE, 11.0),
    VENOM(
            "message.touhou_little_maid_personality.eclipse_cherry_arrow",
            ParticleTypes.WITCH, 11.0),
    THUNDER(
            "message.touhou_little_maid_personality.keen_cherry_arrow",
            ParticleTypes.ELECTRIC_SPARK, 20.0);

    public final SimpleParticleType hitParticle;
    public final String displayName;
    public final double baseDamage;

    /**
     * displayName is a translation key, not literal text.
     */
    SpringFlowerArrowType(String displayName, SimpleParticleType hitParticle, double baseDamage) {
        this.displayName = displayName;
        this.hitParticle = hitParticle;
        this.baseDamage = baseDamage;
    }

    /**
     * Clamps out-of-range ids to the nearest end, so bad saved or synced data yields SAKURA or
     * THUNDER instead of throwing.
     */
    public static SpringFlowerArrowType byId(int id) {
        SpringFlowerArrowType[] values = values();
        return values[Mth.clamp(id, 0, values.length - 1)];
    }

    /** Build a petal entity of this type, shot by the given owner. */
    public SpringFlowerArrowEntity create(Level level, LivingEntity owner) {
        return new SpringFlowerArrowEntity(level, owner, this);
    }
}
