// Stand-in for Minecraft's status effect: a category, the attribute modifiers it adds while active and
// what a tick of it does. 1.20 subclasses override the obfuscated hooks, which the readable ones hand on to.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    public MobEffect(MobEffectCategory category, int color) {
        // The colour argument is dropped here, while the game keeps it for the effect's colour.
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public MobEffectCategory m_19483_() {
        return getCategory();
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isInstantenous() {
        return false;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                                          AttributeModifier.Operation operation) {
        modifiers.put(attribute.value(), new AttributeModifier(id, amount, operation));
        return this;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), String.valueOf(
                BuiltInRegistries.MOB_EFFECT.getKey(this)), amount, operation));
        return this;
    }

    /** Adds this effect's modifiers, scaled by (amplifier + 1), while it is active. */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            // A null instance is not skipped here, while the game passes over an attribute the
            // entity does not have.
            AttributeInstance instance = entity.m_21051_(attribute);
            removeFrom(instance, m);
            AttributeModifier scaled = m.m_22209_() != null
                    ? new AttributeModifier(m.m_22209_(), m.name(), m.amount() * (amplifier + 1), m.operation())
                    : new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation());
            instance.addTransientModifier(scaled);
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> removeFrom(entity.m_21051_(attribute), m));
    }

    private static void removeFrom(AttributeInstance instance, AttributeModifier m) {
        if (m.m_22209_() != null) {
            instance.m_22120_(m.m_22209_());
        } else {
            instance.removeModifier(m.id());
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return m_6584_(duration, amplifier);
    }

    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    /** One tick of the effect; returns false to end it. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        m_6742_(entity, amplifier);
        return true;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
    }
}
