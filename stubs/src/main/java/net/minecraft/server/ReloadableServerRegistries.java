// Stand-in for Minecraft's server registries that data packs reload (loot tables here).
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        private final LootDataManager lootData;

        public Holder(LootDataManager lootData) {
            this.lootData = lootData;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootData.getLootTable(key.location());
        }
    }
}
