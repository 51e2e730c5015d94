// Stand-in for Minecraft's trade cost: an item and how many of it.
package net.minecraft.world.item.trading;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.ItemStack;

public record ItemCost(ItemLike item, int count) {
    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }
}
