// Stand-in for Minecraft's kinds of loot roll (only those the mod names, and a chest's).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN));
    public static final LootContextParamSet FISHING = new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));

    private LootContextParamSets() {
    }
}
