// Stand-in for Minecraft's loot table: its pools.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    public List<LootPool> pools() {
        return pools;
    }
}
