// Stand-in for Minecraft's vanilla potions (only those the mod names): holders for 1.21 callers and, under the
// obfuscated names, the potions for 1.20 callers.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Registers four vanilla potions at class load, each with its vanilla effects; the later fields
 * unwrap those holders.
 */
public final class Potions {
    public static final Holder<Potion> WATER = register("water", new Potion());
    public static final Holder<Potion> THICK = register("thick", new Potion());
    public static final Holder<Potion> AWKWARD = register("awkward", new Potion());
    public static final Holder<Potion> INVISIBILITY = register("invisibility",
            new Potion(new MobEffectInstance(MobEffects.INVISIBILITY, 3600)));
    public static final Potion f_43601_ = THICK.value();
    public static final Potion f_43602_ = AWKWARD.value();
    public static final Potion f_43605_ = INVISIBILITY.value();

    private Potions() {
    }

    private static Holder<Potion> register(String id, Potion potion) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace(id), potion);
    }
}
