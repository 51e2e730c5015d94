// Stand-in for NeoForge's item handler: numbered slots that items go into and come out of.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts as much of the stack into the slot as fits; returns what is left over. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to the amount out of the slot; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /**
     * A fixed 64 here, while NeoForge makes each handler define it.
     */
    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
