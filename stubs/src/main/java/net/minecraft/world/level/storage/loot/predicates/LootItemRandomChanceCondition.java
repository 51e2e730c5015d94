// Stand-in for Minecraft's loot condition that passes with a fixed chance.
package net.minecraft.world.level.storage.loot.predicates;

public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    @Override
    public boolean test(net.minecraft.world.level.storage.loot.LootParams params) {
        // This stub draws from the level's random, while Minecraft's condition uses the loot
        // context's random.
        return params.getLevel().getRandom().nextFloat() < probability;
    }

    public static LootItemCondition.Builder randomChance(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }

    public static LootItemCondition.Builder m_81927_(float probability) {
        return randomChance(probability);
    }
}
