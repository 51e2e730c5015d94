// Stand-in for Minecraft's vanilla effects (only those the mod names): holders for 1.21 callers and, under the
// obfuscated names, the effects for 1.20 callers. Damage and healing over time act for real.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.speed"), 0.2F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * No attribute modifier in this stub, whereas Minecraft's haste raises attack speed and the
     * mining fatigue on the next line lowers it.
     */
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.withDefaultNamespace("effect.strength"), 3.0D,
                    AttributeModifier.Operation.ADD_VALUE));
    /**
     * Heals every target in this stub, and the harming effect below hurts every target; in
     * Minecraft these two swap for undead targets, so healing harms them and harming heals them.
     */
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423) {
        @Override
        public boolean isInstantenous() {
            return true;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.heal(Math.max(4 << amplifier, 0));
            return false;
        }
    });
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(MobEffectCategory.HARMFUL, 0xA9656A) {
        @Override
        public boolean isInstantenous() {
            return true;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.hurt(entity.damageSources().magic(), 6 << amplifier);
            return false;
        }
    });
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new OverTime(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) {
                entity.heal(1.0F);
            }
            return true;
        }
    });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.withDefaultNamespace("effect.weakness"), -4.0D,
                    AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", new OverTime(MobEffectCategory.HARMFUL, 0x87A363, 25) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) {
                entity.hurt(entity.damageSources().magic(), 1.0F);
            }
            return true;
        }
    });
    public static final Holder<MobEffect> WITHER = register("wither", new OverTime(MobEffectCategory.HARMFUL, 0x736156, 40) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Uses magic damage in this stub; Minecraft's wither deals damage from the wither
            // damage source.
            entity.hurt(entity.damageSources().magic(), 1.0F);
            return true;
        }
    });
    /**
     * Does nothing in this stub; in Minecraft saturation feeds a player.
     */
    public static final Holder<MobEffect> SATURATION = register("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    /**
     * No attribute modifier here; in Minecraft luck adds one to the luck attribute, and unluck on
     * the next line takes one away.
     */
    public static final Holder<MobEffect> LUCK = register("luck", new MobEffect(MobEffectCategory.BENEFICIAL, 0x59C106));
    public static final Holder<MobEffect> UNLUCK = register("unluck", new MobEffect(MobEffectCategory.HARMFUL, 0xC0A44D));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));
    public static final MobEffect f_19596_ = MOVEMENT_SPEED.value();
    public static final MobEffect f_19597_ = MOVEMENT_SLOWDOWN.value();
    public static final MobEffect f_19600_ = DAMAGE_BOOST.value();
    public static final MobEffect f_19601_ = HEAL.value();
    public static final MobEffect f_19606_ = DAMAGE_RESISTANCE.value();
    public static final MobEffect f_19611_ = NIGHT_VISION.value();
    public static final MobEffect f_19613_ = WEAKNESS.value();
    public static final MobEffect f_19614_ = POISON.value();
    public static final MobEffect f_19615_ = WITHER.value();
    public static final MobEffect f_19618_ = SATURATION.value();

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id), effect);
    }

    /** An effect that acts every (interval >> amplifier) ticks. */
    private static class OverTime extends MobEffect {
        private final int interval;

        OverTime(MobEffectCategory category, int color, int interval) {
            super(category, color);
            this.interval = interval;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    }
}
