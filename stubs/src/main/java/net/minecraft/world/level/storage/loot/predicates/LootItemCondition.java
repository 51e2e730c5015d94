// Stand-in for Minecraft's loot condition, and its builder.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    interface Builder {
        LootItemCondition build();
    }
}
