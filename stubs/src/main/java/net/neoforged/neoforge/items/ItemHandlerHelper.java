// Stand-in for NeoForge's item handler helpers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Inserts into slots holding the same item first, then into empty ones; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int slot = 0; slot < handler.getSlots() && !rest.isEmpty(); slot++) {
                boolean empty = handler.getStackInSlot(slot).isEmpty();
                if (pass == 0 ? !empty : empty) {
                    rest = handler.insertItem(slot, rest, simulate);
                }
            }
        }
        return rest;
    }
}
