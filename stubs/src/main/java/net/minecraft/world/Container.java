// Stand-in for Minecraft's item container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    default int m_6643_() {
        return getContainerSize();
    }

    ItemStack getItem(int slot);

    default ItemStack m_8020_(int slot) {
        return getItem(slot);
    }

    void setItem(int slot, ItemStack stack);

    /**
     * removeItem, isEmpty and setChanged are abstract in the game, while here they have defaults
     * and setChanged does nothing.
     */
    default void setChanged() {
    }

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default ItemStack removeItem(int slot, int count) {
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
}
