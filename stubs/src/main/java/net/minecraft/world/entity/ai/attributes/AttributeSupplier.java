// Stand-in for Minecraft's default attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only base values, unlike vanilla, which keeps an attribute instance per attribute and
 * throws on lookup of a missing one.
 */
public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public Map<Attribute, Double> baseValues() {
        return baseValues;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute, double value) {
            return m_22268_(attribute.value(), value);
        }

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }

        public AttributeSupplier m_22265_() {
            return build();
        }
    }
}
