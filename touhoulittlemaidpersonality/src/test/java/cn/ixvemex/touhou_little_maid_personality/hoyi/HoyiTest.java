/*
 * Tests of the Hoyi entity's registrations, of HoyiSpawner and of his trades. The spawner test
 * lays a grass floor around a player and ticks the spawner in rounds of 24000 until a Hoyi
 * appears. It then checks where he stands, his restriction centre and the reset spawn chance. The
 * trade test raises the offer count to its maximum only around the interaction and restores the
 * default in finally, because the config value is shared.
 */
package cn.ixvemex.touhou_little_maid_personality.hoyi;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hoyi's registrations at the start, and his spawner. */
class HoyiTest extends StartedGame {
    @Test
    void theStartRegistersHisPotionsAttributesAndSpawnEgg() {
        for (ResourceLocation potion : List.of(HoyiTradeTable.POTION_SPEED_III, HoyiTradeTable.POTION_STRENGTH_III,
                HoyiTradeTable.POTION_RESISTANCE_III)) {
            assertTrue(BuiltInRegistries.POTION.containsKey(potion), potion.toString());
        }
        assertEquals(1.0F, TouhouLittleMaidPersonality.HOYI.get().create(level).getMaxHealth(), "his own attribute table");
        assertTrue(TouhouLittleMaidPersonality.MAIN_TAB.get().getDisplayItems().stream().map(ItemStack::getItem)
                .anyMatch(item -> item == TouhouLittleMaidPersonality.HOYI_SPAWN_EGG.get()));
    }

    @Test
    void theSpawnerBringsHimNearAPlayerAtLast() {
        ServerPlayer player = game.login("Player");
        player.setPos(0.5D, 64.0D, 0.5D);
        // A 96 by 96 grass floor at y = 63, from -48 to 47 on both x and z, gives him ground at y
        // = 64 anywhere near the player.
        for (int x = -48; x < 48; x++) {
            for (int z = -48; z < 48; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        HoyiSpawner spawner = HoyiSpawner.get(level);
        // The spawner gets up to 300 rounds of 24000 ticks each and stops as soon as any
        // HoyiEntity exists; if none has appeared by then, orElseThrow below fails the test.
        for (int round = 0; round < 300 && level.getAllEntities().stream().noneMatch(HoyiEntity.class::isInstance); round++) {
            for (int i = 0; i < 24000; i++) {
                spawner.tick(level);
            }
        }
        HoyiEntity hoyi = (HoyiEntity) level.getAllEntities().stream().filter(HoyiEntity.class::isInstance).findFirst().orElseThrow();
        assertEquals(64.0D, hoyi.getY(), 1.0E-9, "he stands on the ground");
        assertEquals(player.blockPosition(), hoyi.getRestrictCenter());
        // After a spawn, the saved SpawnChance reads 25 again.
        assertEquals(25, spawner.m_7176_(new CompoundTag()).getInt("SpawnChance"), "the chance starts over");
    }

    @Test
    void aPlayerWhoClicksHimTradesFromHisRolledOffers() {
        ServerPlayer player = game.login("Player");
        HoyiEntity hoyi = TouhouLittleMaidPersonality.HOYI.get().create(level);
        hoyi.setPos(1.0D, 64.0D, 0.0D);
        level.addFreshEntity(hoyi);

        // At the maximum count every row is offered, so both rows whose results carry the
        // curios:revelation item tag must appear.
        PersonalityConfig.HOYI_OFFER_COUNT.set(PersonalityConfig.MAX_HOYI_OFFER_COUNT);
        try {
            player.interactOn(hoyi, InteractionHand.MAIN_HAND);
        } finally {
            PersonalityConfig.HOYI_OFFER_COUNT.set(PersonalityConfig.DEFAULT_HOYI_OFFER_COUNT);
        }
        assertEquals(2, hoyi.getOffers().stream().filter(offer -> offer.getResult().is(
                ItemTags.create(ResourceLocation.fromNamespaceAndPath("curios", "revelation")))).count(), "with every row, both trinket rows");
        assertEquals(player, hoyi.getTradingPlayer());
        // rollOffers is drawn 20 times with the level's random, and each draw must return exactly
        // the default count whichever rows come out.
        assertTrue(IntStream.range(0, 20).allMatch(i -> HoyiTradeTable.rollOffers(level.random).size() == PersonalityConfig.DEFAULT_HOYI_OFFER_COUNT),
                "six rows asked for, six offered, whichever rows are drawn");
    }
}
