// Stand-in for Minecraft's wearable item: using it swaps it into its equipment slot.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot m_40402_();

    default EquipmentSlot getEquipmentSlot() {
        return m_40402_();
    }

    default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        // Copies without emptying the hand; Minecraft moves the stack out of the hand outside
        // creative.
        player.setItemSlot(slot, held.copy());
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? ItemStack.EMPTY : worn.copy(), level.isClientSide());
    }
}
