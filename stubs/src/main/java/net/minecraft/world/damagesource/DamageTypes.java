// Stand-in for Minecraft's damage type keys (readable names, and obfuscated ones for 1.20 callers) and the
// registry of the types, which the game would load from data.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    public static final Registry<DamageType> REGISTRY = new Registry<>(Registries.DAMAGE_TYPE, null);
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world");
    public static final ResourceKey<DamageType> MAGIC = register("magic");
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire");
    public static final ResourceKey<DamageType> FALL = register("fall");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    public static final ResourceKey<DamageType> ARROW = register("arrow");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
    public static final ResourceKey<DamageType> f_268515_ = MAGIC;
    public static final ResourceKey<DamageType> f_268631_ = IN_FIRE;
    public static final ResourceKey<DamageType> f_268468_ = ON_FIRE;
    public static final ResourceKey<DamageType> f_268671_ = FALL;
    public static final ResourceKey<DamageType> f_268576_ = FLY_INTO_WALL;
    public static final ResourceKey<DamageType> f_268566_ = MOB_ATTACK;
    public static final ResourceKey<DamageType> f_268511_ = MOB_ATTACK_NO_AGGRO;
    public static final ResourceKey<DamageType> f_268464_ = PLAYER_ATTACK;
    public static final ResourceKey<DamageType> f_268565_ = EXPLOSION;

    static {
        // These tags hold only the types listed here, while the game's data puts more in some of
        // them; is_fire, for example, also holds lava and hot_floor there.
        REGISTRY.addToTag(DamageTypeTags.IS_FIRE, REGISTRY.get(IN_FIRE.location()), REGISTRY.get(ON_FIRE.location()));
        REGISTRY.addToTag(DamageTypeTags.IS_PROJECTILE, REGISTRY.get(ARROW.location()));
        REGISTRY.addToTag(DamageTypeTags.IS_EXPLOSION, REGISTRY.get(EXPLOSION.location()));
        REGISTRY.addToTag(DamageTypeTags.BYPASSES_INVULNERABILITY, REGISTRY.get(GENERIC_KILL.location()),
                REGISTRY.get(FELL_OUT_OF_WORLD.location()));
    }

    private DamageTypes() {
    }

    /**
     * The key's path is used as the message id here, while the game's data often gives another,
     * such as inFire for in_fire and player for player_attack.
     */
    private static ResourceKey<DamageType> register(String id) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        Registry.register(REGISTRY, key.location(), new DamageType(id));
        return key;
    }
}
