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

    /** Rolls every pool whose conditions all pass: each roll picks one item entry by weight. */
    public List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params) {
        net.minecraft.util.RandomSource random = params.getLevel().getRandom();
        List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools) {
            if (!pool.conditions().stream().allMatch(condition -> condition.test(params))) {
                continue;
            }
            // Only a constant count is read, and any other provider rolls once, unlike Minecraft,
            // which asks the provider.
            int rolls = pool.getRolls() instanceof net.minecraft.world.level.storage.loot.providers.number.ConstantValue c ? (int) c.value() : 1;
            List<net.minecraft.world.level.storage.loot.entries.LootItem> entries = pool.entries().stream()
                    .filter(e -> e instanceof net.minecraft.world.level.storage.loot.entries.LootItem)
                    .map(e -> (net.minecraft.world.level.storage.loot.entries.LootItem) e).toList();
            int total = entries.stream().mapToInt(e -> Math.max(0, e.weight())).sum();
            for (int i = 0; i < rolls && total > 0; i++) {
                int pick = random.nextInt(total);
                for (net.minecraft.world.level.storage.loot.entries.LootItem entry : entries) {
                    pick -= Math.max(0, entry.weight());
                    if (pick < 0) {
                        // Each hit gives a single item with none of the entry's functions, such as
                        // a set count, applied, unlike Minecraft.
                        items.add(new net.minecraft.world.item.ItemStack(entry.item().value()));
                        break;
                    }
                }
            }
        }
        return items;
    }
}
