// Stand-in for Minecraft's group of equipment slots an item's modifiers apply in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Unlike Minecraft, this stub has no group for a single armour slot.
     */
    ANY, MAINHAND, OFFHAND, HAND, ARMOR;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case MAINHAND -> slot == EquipmentSlot.MAINHAND;
            case OFFHAND -> slot == EquipmentSlot.OFFHAND;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR -> slot.getType() == EquipmentSlot.Type.ARMOR;
            default -> slot.name().equals(name());
        };
    }
}
