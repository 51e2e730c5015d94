// Stand-in for Forge's event asking which attribute modifiers a stack gives in an equipment slot.
package net.minecraftforge.event;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack itemStack;
    private final EquipmentSlot slotType;

    public ItemAttributeModifierEvent(ItemStack itemStack, EquipmentSlot slotType) {
        this.itemStack = itemStack;
        this.slotType = slotType;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public EquipmentSlot getSlotType() {
        return slotType;
    }

    /**
     * Starts empty. Unlike Forge, the item's own modifiers are not in it.
     */
    private final java.util.List<Added> added = new java.util.ArrayList<>();

    /** Adds a modifier the stack gives in the slot; returns true. */
    public boolean addModifier(net.minecraft.world.entity.ai.attributes.Attribute attribute,
                               net.minecraft.world.entity.ai.attributes.AttributeModifier modifier) {
        added.add(new Added(attribute, modifier));
        return true;
    }

    public java.util.List<Added> getAdded() {
        return added;
    }

    public record Added(net.minecraft.world.entity.ai.attributes.Attribute attribute,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier modifier) {
    }
}
