// Stand-in for NeoForge's item handler backed by a fixed list of slots.
package net.neoforged.neoforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike NeoForge's class, this never calls an onContentsChanged hook and has no NBT
 * serialization, so changes made through it reach no listener.
 */
public class ItemStackHandler implements IItemHandler {
    protected final NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        this.stacks = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks.get(slot);
        if (existing.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, existing.getCount());
        if (!simulate) {
            stacks.set(slot, taken == existing.getCount() ? ItemStack.EMPTY : existing.copyWithCount(existing.getCount() - taken));
        }
        return existing.copyWithCount(taken);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }

    /** Puts as much of the stack into the slot as fits; returns what is left over. */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = stacks.get(slot);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
            return stack;
        }
        // Room comes from the stack's max size alone; NeoForge also caps it by getSlotLimit and
        // turns away stacks that fail isItemValid, which this method never calls.
        int room = stack.getMaxStackSize() - (existing.isEmpty() ? 0 : existing.getCount());
        int moved = Math.max(0, Math.min(room, stack.getCount()));
        if (moved == 0) {
            return stack;
        }
        if (!simulate) {
            stacks.set(slot, existing.isEmpty() ? stack.copyWithCount(moved) : existing.copyWithCount(existing.getCount() + moved));
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }
}
