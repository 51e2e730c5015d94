// Stand-in for Minecraft's particle types (only those the mod names), under readable and, for 1.20 callers,
// obfuscated names. Nothing is drawn.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType CHERRY_LEAVES = register("cherry_leaves");
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager");
    public static final SimpleParticleType WITCH = register("witch");
    public static final SimpleParticleType SOUL = register("soul");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");
    public static final SimpleParticleType EFFECT = register("effect");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack");
    public static final SimpleParticleType DAMAGE_INDICATOR = register("damage_indicator");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType f_123812_ = EXPLOSION;
    public static final SimpleParticleType f_123810_ = HAPPY_VILLAGER;
    public static final SimpleParticleType f_123796_ = CRIT;
    public static final SimpleParticleType f_175821_ = GLOW;
    public static final SimpleParticleType f_123754_ = CLOUD;
    public static final SimpleParticleType f_276452_ = CHERRY_LEAVES;
    public static final SimpleParticleType f_175830_ = ELECTRIC_SPARK;
    public static final SimpleParticleType f_123809_ = ENCHANTED_HIT;
    public static final SimpleParticleType f_123808_ = END_ROD;
    public static final SimpleParticleType f_123806_ = DAMAGE_INDICATOR;
    public static final SimpleParticleType f_123771_ = SWEEP_ATTACK;
    public static final SimpleParticleType f_123746_ = FLAME;

    private ParticleTypes() {
    }

    /**
     * The type is made without being added to any registry, so no registry lookup finds it;
     * Minecraft registers each particle type under its name in the particle type registry.
     */
    private static SimpleParticleType register(String id) {
        return new SimpleParticleType(id);
    }
}
