// Stand-in for Minecraft's vanilla attributes: holders (1.21 callers) and, under the obfuscated names, the
// attributes themselves (1.20 callers).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", 0.0D, 0.0D, 20.0D);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("player.entity_interaction_range", 3.0D, 0.0D, 64.0D);
    public static final Attribute f_22276_ = MAX_HEALTH.value();
    public static final Attribute f_22279_ = MOVEMENT_SPEED.value();
    public static final Attribute f_22281_ = ATTACK_DAMAGE.value();
    public static final Attribute f_22284_ = ARMOR.value();

    private Attributes() {
    }

    /**
     * Registers plain ranged attributes; vanilla also marks most of these as synced to clients.
     */
    private static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(id),
                new RangedAttribute("attribute.name." + id, defaultValue, min, max));
    }
}
