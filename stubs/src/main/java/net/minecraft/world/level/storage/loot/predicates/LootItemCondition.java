// Stand-in for Minecraft's loot condition, and its builder.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    /** Whether the condition passes for this roll. */
    boolean test(net.minecraft.world.level.storage.loot.LootParams params);

    interface Builder {
        LootItemCondition build();
    }
}
