// Stand-in for Minecraft's enchantments (only those the mod names): keys for 1.21 callers, and under the
// obfuscated names the enchantments themselves for 1.20 callers. The registry is data in the game.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final Registry<Enchantment> REGISTRY = new Registry<>(Registries.ENCHANTMENT, null);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1);
    public static final ResourceKey<Enchantment> INFINITY = register("infinity", 1);
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot", 1);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);
    public static final Enchantment f_44984_ = REGISTRY.get(EFFICIENCY.location());
    public static final Enchantment f_44988_ = REGISTRY.get(POWER.location());
    public static final Enchantment f_44989_ = REGISTRY.get(PUNCH.location());
    public static final Enchantment f_44990_ = REGISTRY.get(FLAME.location());
    public static final Enchantment f_44952_ = REGISTRY.get(INFINITY.location());
    public static final Enchantment f_44959_ = REGISTRY.get(MULTISHOT.location());
    public static final Enchantment f_44962_ = REGISTRY.get(MENDING.location());

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String id, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
        Registry.register(REGISTRY, key.location(), new Enchantment(maxLevel));
        return key;
    }
}
