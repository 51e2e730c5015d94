// Stand-in for Minecraft's loot pool: its entries.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import java.util.ArrayList;
import java.util.List;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;

    public LootPool(List<LootPoolEntryContainer> entries) {
        this.entries = new ArrayList<>(entries);
    }

    private net.minecraft.world.level.storage.loot.providers.number.NumberProvider rolls =
            net.minecraft.world.level.storage.loot.providers.number.ConstantValue.exactly(1.0F);

    public List<LootPoolEntryContainer> entries() {
        return entries;
    }

    public net.minecraft.world.level.storage.loot.providers.number.NumberProvider getRolls() {
        return rolls;
    }

    private String name;
    private final List<net.minecraft.world.level.storage.loot.predicates.LootItemCondition> conditions = new ArrayList<>();

    public String getName() {
        return name;
    }

    /** The conditions all of which must pass for the pool to roll. */
    public List<net.minecraft.world.level.storage.loot.predicates.LootItemCondition> conditions() {
        return conditions;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public static Builder m_79043_() {
        return lootPool();
    }

    public static class Builder {
        private final List<LootPoolEntryContainer.Builder> entries = new ArrayList<>();
        private final List<net.minecraft.world.level.storage.loot.predicates.LootItemCondition.Builder> conditions = new ArrayList<>();
        private net.minecraft.world.level.storage.loot.providers.number.NumberProvider rolls =
                net.minecraft.world.level.storage.loot.providers.number.ConstantValue.exactly(1.0F);
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setRolls(net.minecraft.world.level.storage.loot.providers.number.NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder m_165133_(net.minecraft.world.level.storage.loot.providers.number.NumberProvider rolls) {
            return setRolls(rolls);
        }

        public Builder when(net.minecraft.world.level.storage.loot.predicates.LootItemCondition.Builder condition) {
            conditions.add(condition);
            return this;
        }

        public Builder m_79080_(net.minecraft.world.level.storage.loot.predicates.LootItemCondition.Builder condition) {
            return when(condition);
        }

        public Builder add(LootPoolEntryContainer.Builder entry) {
            entries.add(entry);
            return this;
        }

        public Builder m_79076_(LootPoolEntryContainer.Builder entry) {
            return add(entry);
        }

        public LootPool build() {
            // This builder takes no pool functions or bonus rolls, unlike Minecraft's pool
            // builder, which accepts both.
            LootPool pool = new LootPool(entries.stream().map(LootPoolEntryContainer.Builder::build).toList());
            pool.rolls = rolls;
            pool.name = name;
            conditions.forEach(condition -> pool.conditions.add(condition.build()));
            return pool;
        }

        public LootPool m_79082_() {
            return build();
        }
    }
}
