// Stand-in for Minecraft's attribute modifiers an item gives while held or worn.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable modifier entries per slot group, without vanilla's tooltip flag.
 */
public record ItemAttributeModifiers(List<Entry> modifiers) {

    public static Builder builder() {
        return new Builder();
    }

    /** These modifiers with one more entry. */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        // Vanilla first drops any entry with the same attribute and id; this keeps both.
        List<Entry> entries = new ArrayList<>(modifiers);
        entries.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(entries));
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }
}
