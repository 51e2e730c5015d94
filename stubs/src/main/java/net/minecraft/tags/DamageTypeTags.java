// Stand-in for Minecraft's damage type tags; membership is listed in DamageTypes.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268745_ = IS_FIRE;
    public static final TagKey<DamageType> f_268524_ = IS_PROJECTILE;
    public static final TagKey<DamageType> f_268415_ = IS_EXPLOSION;
    public static final TagKey<DamageType> f_268738_ = BYPASSES_INVULNERABILITY;

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String id) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }
}
