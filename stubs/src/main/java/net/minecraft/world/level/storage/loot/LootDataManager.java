// Stand-in for Minecraft's loaded loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public LootTable getLootTable(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.EMPTY);
    }

    public LootTable m_278676_(ResourceLocation id) {
        return getLootTable(id);
    }

    /** Loads a table: handlers of the loot table load event may add to it first. */
    public void put(ResourceLocation id, LootTable table) {
        // Cancelling or replacing the table in the event has no effect here, unlike Forge.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.LootTableLoadEvent(id, table));
        tables.put(id, table);
    }
}
