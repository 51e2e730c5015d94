// Stand-in for Minecraft's vanilla effects (only those the mod names).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffects {
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.heal(Math.max(4 << amplifier, 0));
            return false;
        }
    });
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(MobEffectCategory.HARMFUL, 0xA9656A) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.hurt(entity.damageSources().magic(), 6 << amplifier);
            return false;
        }
    });

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id), effect);
    }
}
