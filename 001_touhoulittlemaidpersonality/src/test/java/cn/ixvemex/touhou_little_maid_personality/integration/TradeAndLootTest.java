package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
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

/** The stellar witch's one-time spear trade, and the nameless thing put into vanilla loot tables. */
class TradeAndLootTest extends StartedGame {
    private static final String SPELL = "touhou_little_maid_spell";
    private static final Item HAT = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(SPELL, "star_witch_hat"),
            new Item(new Item.Properties()));
    private static final Item DAGGER = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(SPELL, "starglint_dagger"),
            new Item(new Item.Properties()));
    private static final EntityType<Witch> WITCH = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath(SPELL, "stellar_witch"), new EntityType<>(Witch::new, MobCategory.CREATURE));

    /** The other mod's trader, as far as the trade feature sees it: it sells the hat. */
    static class Witch extends AbstractVillager {
        Witch(EntityType<? extends Witch> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7604_() {
            m_6616_().add(new MerchantOffer(new ItemStack(Items.EMERALD), ItemStack.EMPTY, new ItemStack(HAT), 0, 4, 0, 0.0F));
        }

        @Override
        protected void m_8058_(MerchantOffer offer) {
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
            return null;
        }
    }

    @Test
    void theStellarWitchSellsTheSpearOnlyOnce() {
        Witch witch = WITCH.create(level);
        witch.setPos(0, 64, 0);
        level.addFreshEntity(witch);
        game.tick(2);
        List<MerchantOffer> spears = witch.getOffers().stream()
                .filter(o -> o.getResult().is(TouhouLittleMaidPersonality.JADE_SPEAR.get())).toList();
        assertEquals(1, spears.size());
        assertTrue(spears.get(0).getCostB().is(DAGGER) && spears.get(0).getMaxUses() == 1);
        spears.get(0).increaseUses();
        game.tick(2);
        assertTrue(witch.getPersistentData().getBoolean("TlmStellarWitchSpearSold"));
        assertEquals(2, witch.getOffers().size(), "no second spear offer");
    }

    @Test
    void theNamelessThingGoesIntoListedVanillaTablesOnly() {
        LootTable dungeon = new LootTable(List.of());
        LootTable village = new LootTable(List.of());
        game.server().getLootData().put(ResourceLocation.withDefaultNamespace("chests/simple_dungeon"), dungeon);
        game.server().getLootData().put(ResourceLocation.withDefaultNamespace("chests/village/village_weaponsmith"), village);
        assertEquals(1, dungeon.pools().size());
        LootPool pool = dungeon.pools().get(0);
        assertEquals(new LootItemRandomChanceCondition(0.03F), pool.conditions().get(0));
        assertEquals(TouhouLittleMaidPersonality.NAMELESS_THING.get(), ((LootItem) pool.entries().get(0)).item().value());
        assertTrue(village.pools().isEmpty());

        LootParams chest = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);
        long drops = IntStream.range(0, 1000).filter(i -> !dungeon.getRandomItems(chest).isEmpty()).count();
        assertTrue(drops > 0 && drops < 100, "about 3 chests in 100: " + drops);
    }
}
