// Stand-in for Minecraft's attribute on one entity: a base value and its modifiers.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<Object, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<Object, AttributeModifier> permanent = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public double getBaseValue() {
        return baseValue;
    }

    public double m_22115_() {
        return getBaseValue();
    }

    /**
     * Only stores the value; vanilla also marks the instance dirty and tells its attribute map of
     * the change.
     */
    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    public void m_22100_(double value) {
        setBaseValue(value);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.key(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22118_(AttributeModifier modifier) {
        addTransientModifier(modifier);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.put(modifier.key(), modifier);
    }

    public void m_22125_(AttributeModifier modifier) {
        addPermanentModifier(modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        return modifiers.remove(id) != null;
    }

    public void m_22120_(UUID id) {
        permanent.remove(id);
        modifiers.remove(id);
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(new ArrayList<>(modifiers.values()));
    }

    public Set<AttributeModifier> m_22122_() {
        return getModifiers();
    }

    /** Base plus additions, then multiplied by (1 + sum of base multipliers) and each total multiplier. */
    public double getValue() {
        // The result is worked out again on every call; vanilla caches it until a change marks the
        // instance dirty.
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += m.amount();
            }
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                result += value * m.amount();
            }
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                result *= 1.0D + m.amount();
            }
        }
        return attribute.sanitizeValue(result);
    }

    public double m_22135_() {
        return getValue();
    }
}
