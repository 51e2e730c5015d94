// Stand-in for Minecraft's loot pool: its entries.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import java.util.ArrayList;
import java.util.List;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;

    public LootPool(List<LootPoolEntryContainer> entries) {
        this.entries = new ArrayList<>(entries);
    }

    private final net.minecraft.world.level.storage.loot.providers.number.NumberProvider rolls =
            net.minecraft.world.level.storage.loot.providers.number.ConstantValue.exactly(1.0F);

    public List<LootPoolEntryContainer> entries() {
        return entries;
    }

    public net.minecraft.world.level.storage.loot.providers.number.NumberProvider getRolls() {
        return rolls;
    }
}
