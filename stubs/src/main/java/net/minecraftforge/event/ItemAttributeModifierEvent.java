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
}
