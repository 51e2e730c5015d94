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

    /** Adds a pool; Forge refuses a second pool of the same name. */
    public void addPool(LootPool pool) {
        if (pool.getName() != null && pools.stream().anyMatch(p -> pool.getName().equals(p.getName()))) {
            throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        }
        pools.add(pool);
    }
}
