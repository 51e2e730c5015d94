// Stand-in for Minecraft's custom statistics (only those the mod names).
package net.minecraft.stats;

public final class Stats {
    public static final Stat TALKED_TO_VILLAGER = new Stat("talked_to_villager");
    public static final Stat f_12940_ = TALKED_TO_VILLAGER;

    private Stats() {
    }
}
