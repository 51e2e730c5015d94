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

    private final java.util.List<net.minecraft.world.level.storage.loot.functions.LootItemFunction> functions = new java.util.ArrayList<>();

    /** An entry of weight 1 giving the item. */
    public static Builder lootTableItem(net.minecraft.world.level.ItemLike item) {
        return new Builder(item);
    }

    public static Builder m_79579_(net.minecraft.world.level.ItemLike item) {
        return lootTableItem(item);
    }

    public static class Builder extends LootPoolEntryContainer.Builder {
        private final net.minecraft.world.level.ItemLike item;
        private final java.util.List<net.minecraft.world.level.storage.loot.functions.LootItemFunction.Builder> functions = new java.util.ArrayList<>();

        private Builder(net.minecraft.world.level.ItemLike item) {
            this.item = item;
        }

        public Builder apply(net.minecraft.world.level.storage.loot.functions.LootItemFunction.Builder function) {
            functions.add(function);
            return this;
        }

        public Builder m_79078_(net.minecraft.world.level.storage.loot.functions.LootItemFunction.Builder function) {
            return apply(function);
        }

        @Override
        public LootItem build() {
            // Built entries always weigh 1 because this builder has no setWeight, unlike
            // Minecraft's entry builder.
            LootItem entry = new LootItem(net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()), 1);
            functions.forEach(function -> entry.functions.add(function.build()));
            return entry;
        }
    }
}
