// Stand-in for the maid mod's event asking for an item a maid needs (such as ammunition); a handler may hand
// one over by setting it and cancelling.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.function.Predicate;

public class MaidRequestItemEvent extends Event implements ICancellableEvent {
    private final EntityMaid maid;
    private final Predicate<ItemStack> itemFilter;
    private ItemStack requestedItem = ItemStack.EMPTY;

    public MaidRequestItemEvent(EntityMaid maid, Predicate<ItemStack> itemFilter) {
        this.maid = maid;
        this.itemFilter = itemFilter;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public Predicate<ItemStack> getItemFilter() {
        return itemFilter;
    }

    public boolean hasRequestedItem() {
        return !requestedItem.isEmpty();
    }

    public void setRequestedItem(ItemStack stack) {
        this.requestedItem = stack;
    }
}
