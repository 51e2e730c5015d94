// Stand-in for Minecraft's player inventory: 36 main slots, then 4 armour slots and the off hand (41 in all); adding
// merges into matching main-slot stacks first; carried stacks tick.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final Player player;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final NonNullList<ItemStack> f_35974_ = items;
    public final NonNullList<ItemStack> f_35975_ = armor;
    public final NonNullList<ItemStack> f_35976_ = offhand;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : java.util.List.of(items, armor, offhand)) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : java.util.List.of(items, armor, offhand)) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /** Puts the stack into the inventory; returns false if some of it did not fit (it keeps the rest). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Main slots are topped up in index order only; Minecraft first tries the selected slot
        // and the off hand.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        // A creative player's leftover is kept here and false returned; Minecraft discards it and
        // returns true.
        return stack.isEmpty();
    }

    public boolean m_36054_(ItemStack stack) {
        return add(stack);
    }

    /** Takes up to the count from the slot. */
    public ItemStack removeItem(int slot, int count) {
        ItemStack here = getItem(slot);
        if (here.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = here.copyWithCount(Math.min(count, here.getCount()));
        here.shrink(taken.getCount());
        if (here.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    /** Removes that very stack from wherever it is kept. */
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : java.util.List.of(items, armor, offhand)) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    public int countItem(net.minecraft.world.item.Item item) {
        // Counts main slots only; Minecraft also counts armour and off-hand stacks.
        int count = 0;
        for (ItemStack stack : items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public void m_36057_(ItemStack stack) {
        removeItem(stack);
    }

    /** Puts the stack back into the inventory; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        if (!stack.isEmpty() && !add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public void clearContent() {
        for (NonNullList<ItemStack> list : java.util.List.of(items, armor, offhand)) {
            java.util.Collections.fill(list, ItemStack.EMPTY);
        }
    }

    /** Each tick, every carried stack is told it is in the inventory. */
    public void tick() {
        // Only main slots tick here; Minecraft also ticks armour and off-hand stacks.
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                stack.getItem().inventoryTick(stack, player.level(), player, i, selected == i);
            }
        }
    }
}
