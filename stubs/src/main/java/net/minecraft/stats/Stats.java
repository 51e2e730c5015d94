// Stand-in for Minecraft's statistics (only those the mod names).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final StatType<Item> ITEM_USED = new StatType<>();
    /**
     * These are plain ids here, while the game also registers each custom stat id in its own
     * registry.
     */
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation TALKED_TO_VILLAGER = ResourceLocation.withDefaultNamespace("talked_to_villager");
    public static final ResourceLocation f_12940_ = TALKED_TO_VILLAGER;

    private Stats() {
    }

    public static final StatType<Item> f_12982_ = ITEM_USED;
}
