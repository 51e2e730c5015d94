/*
 * Checks that the nameless thing is injected into vanilla loot tables. Empty tables are put into
 * the server's loot data under two vanilla ids. The simple dungeon table must come back with one
 * pool, gated by a 3% random chance and holding the nameless thing, while the village weaponsmith
 * table must stay empty. Rolling the dungeon table 1000 times in a chest context then checks that
 * chance in practice.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The nameless thing put into vanilla loot tables. */
class TradeAndLootTest extends StartedGame {
    @Test
    void theNamelessThingGoesIntoListedVanillaTablesOnly() {
        LootTable dungeon = new LootTable(List.of());
        LootTable village = new LootTable(List.of());
        // Putting the tables into the loot data is what adds the pool, and it changes these same
        // table objects, which are inspected below.
        game.server().getLootData().put(ResourceLocation.withDefaultNamespace("chests/simple_dungeon"), dungeon);
        game.server().getLootData().put(ResourceLocation.withDefaultNamespace("chests/village/village_weaponsmith"), village);
        assertEquals(1, dungeon.pools().size());
        LootPool pool = dungeon.pools().get(0);
        // The pool's first condition must equal a 0.03 random chance.
        assertEquals(new LootItemRandomChanceCondition(0.03F), pool.conditions().get(0));
        assertEquals(TouhouLittleMaidPersonality.NAMELESS_THING.get(), ((LootItem) pool.entries().get(0)).item().value());
        assertTrue(village.pools().isEmpty());

        LootParams chest = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);
        // At 3%, about 30 of the 1000 rolls should give an item, and the bounds of 1 to 99 leave
        // room for chance.
        long drops = IntStream.range(0, 1000).filter(i -> !dungeon.getRandomItems(chest).isEmpty()).count();
        assertTrue(drops > 0 && drops < 100, "about 3 chests in 100: " + drops);
    }
}
