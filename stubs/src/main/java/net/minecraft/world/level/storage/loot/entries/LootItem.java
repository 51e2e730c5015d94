// Stand-in for Minecraft's loot entry that gives an item, with its weight.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public class LootItem extends LootPoolEntryContainer {
    private final Holder<Item> item;
    private final int weight;

    public LootItem(Holder<Item> item, int weight) {
        this.item = item;
        this.weight = weight;
    }

    public Holder<Item> item() {
        return item;
    }

    public int weight() {
        return weight;
    }
}
