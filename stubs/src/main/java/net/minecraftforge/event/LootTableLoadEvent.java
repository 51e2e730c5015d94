// Stand-in for Forge's event posted when a loot table is loaded, so handlers may add to it.
package net.minecraftforge.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class LootTableLoadEvent extends Event {
    private final ResourceLocation name;

    public LootTableLoadEvent(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    private net.minecraft.world.level.storage.loot.LootTable table;

    /**
     * The one-argument constructor leaves the table null, while Forge's event always has one.
     */
    public LootTableLoadEvent(ResourceLocation name, net.minecraft.world.level.storage.loot.LootTable table) {
        this(name);
        this.table = table;
    }

    /** The table being loaded; handlers may add pools to it. */
    public net.minecraft.world.level.storage.loot.LootTable getTable() {
        return table;
    }
}
