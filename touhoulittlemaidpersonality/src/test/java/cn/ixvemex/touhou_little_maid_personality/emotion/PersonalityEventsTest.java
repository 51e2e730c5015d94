/*
 * Game-level tests of personality behaviours. Each one logs in an owner, spawns a maid and, where
 * the behaviour depends on them, fixes the maid's rolls through the capability. It then edits the
 * copy from MaidStatsStore.get and writes it back with MaidStatsStore.save before firing a hook or
 * ticking the game. The assertions check the visible result: cancelled item use, a move to the
 * Nether with items put into chests, refused effects, dropped food, stashed items or a change in
 * mood. Most tests also check that the result does not happen a second time.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.ForgeHooks;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityEventsTest extends StartedGame {
    @Test
    void aMoodyCarnivoreMaidSnatchesTheFoodHerOwnerStartsToEat() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, owner.getX() + 1, owner.getY(), owner.getZ());
        PersonalityCapabilities.orNull(maid).setRolls(11, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.mood = 20;
        MaidStatsStore.save(maid, stats);
        ItemStack bread = new ItemStack(Items.BREAD, 3);

        // An onItemUseStart result of -1 cancels the owner's use, and the maid takes one bread,
        // leaving 2 of the 3.
        assertEquals(-1, ForgeHooks.onItemUseStart(owner, bread, 32), "the owner does not get to eat");
        assertEquals(2, bread.getCount());
        // A second start on the same day returns the unchanged duration of 32, so the snatch
        // happens once per day.
        assertEquals(32, ForgeHooks.onItemUseStart(owner, bread, 32), "once a day only");
    }

    @Test
    void aMaidObsessedToTheFullShutsHerOwnerInHerNetherRoomWithHisItemsInItsChests() {
        ServerPlayer owner = game.login("Owner");
        owner.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));
        EntityMaid maid = spawnMaid(owner, owner.getX() + 1, owner.getY(), owner.getZ());
        MaidStats stats = MaidStatsStore.get(maid);
        // Obsession at 100 with closeness, loyalty and resentment at 0 is the state that must send
        // the owner away within the 20 ticks that follow.
        stats.obsession = 100;
        stats.closeness = 0;
        stats.loyalty = 0;
        stats.resentment = 0;
        MaidStatsStore.save(maid, stats);
        game.tick(20);

        ServerLevel nether = game.server().getLevel(Level.NETHER);
        assertEquals(nether, owner.level());
        // The room's chest at (19, 128, 19) in the Nether now holds the bread from the owner's
        // first slot, and that slot is empty.
        ChestBlockEntity chest = (ChestBlockEntity) nether.getBlockEntity(new BlockPos(19, 128, 19));
        assertTrue(chest.getItem(0).is(Items.BREAD));
        assertTrue(owner.getInventory().getItem(0).isEmpty());

        ServerPlayer other = game.login("Other");
        other.getInventory().setItem(0, new ItemStack(Items.CARROT));
        // The second maid gets the very same saved stats, so the assertion message points to the
        // first room's filled chests as the reason nothing happens to the second owner.
        MaidStatsStore.save(spawnMaid(other, other.getX() + 1, other.getY(), other.getZ()), stats);
        game.tick(20);
        assertTrue(chest.getItem(0).is(Items.BREAD), "no second room while the first owner's items are in its chests");
        assertTrue(other.getInventory().getItem(0).is(Items.CARROT));
    }

    @Test
    void aKuudereMaidShrugsOffHarmfulEffects() {
        EntityMaid kuudere = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(kuudere).setRolls(31, 0);
        EntityMaid other = spawnMaid(null, 4, 64, 0);
        PersonalityCapabilities.orNull(other).setRolls(2, 0);

        // Both maids get the same harmful effect and only one keeps it, so the refusal comes from
        // the rolls and not from the effect.
        kuudere.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));
        other.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0));

        assertFalse(kuudere.hasEffect(MobEffects.CONFUSION));
        assertTrue(other.hasEffect(MobEffects.CONFUSION));
    }

    @Test
    void aCheerfulCarnivoreMaidDropsSteakForHerHungryOwnerWhenHisBagIsFull() {
        ServerPlayer owner = game.login("Owner");
        // Every slot holds 64 books, so nothing can be handed straight to the owner, and a food
        // level of 10 leaves him hungry.
        for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
            owner.getInventory().setItem(i, new ItemStack(Items.BOOK, 64));
        }
        owner.getFoodData().setFoodLevel(10);
        EntityMaid maid = spawnMaid(owner, owner.getX() + 1, owner.getY(), owner.getZ());
        PersonalityCapabilities.orNull(maid).setRolls(11, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.mood = 60;
        MaidStatsStore.save(maid, stats);
        game.tick(20);

        // Comparing with List.of(6) checks that exactly one steak stack was dropped and that it
        // holds six, so a second drop during the 20 ticks would fail the test.
        assertEquals(List.of(6), level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item
                && item.getItem().is(Items.COOKED_BEEF)).map(e -> ((ItemEntity) e).getItem().getCount()).toList(),
                "the six steaks are dropped once");
    }

    @Test
    void aResentfulKuudereMaidPutsAwayWhatSheHoldsWhenHerOwnerComesArmed() {
        ServerPlayer owner = game.login("Owner");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.SPRING_FLOWER.get()));
        EntityMaid maid = spawnMaid(owner, owner.getX() + 1, owner.getY(), owner.getZ());
        PersonalityCapabilities.orNull(maid).setRolls(31, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        stats.resentment = 70;
        stats.closeness = 0;
        MaidStatsStore.save(maid, stats);
        // The main hand holds 10 bread and slot 0 holds 60. Bread stacks to 64, so 60 + 10 = 70
        // does not fit in slot 0; the 10 go into slot 1 and slot 0 stays at 60.
        maid.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 10));
        maid.getMaidInv().setStackInSlot(0, new ItemStack(Items.BREAD, 60));
        game.tick(20);

        assertTrue(maid.getMainHandItem().isEmpty());
        assertTrue(maid.hasEffect(MobEffects.INVISIBILITY));
        assertEquals(60, maid.getMaidInv().getStackInSlot(0).getCount(), "a slot that cannot take the whole stack is left as it was");
        assertEquals(10, maid.getMaidInv().getStackInSlot(1).getCount());
    }

    @Test
    void aPickyMaidSulksOverTheFirstCarrotSheEatsEachDay() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, owner.getX() + 1, owner.getY(), owner.getZ());
        PersonalityCapabilities.orNull(maid).setRolls(16, 0);
        // The baseline mood is read after one tick, so any change made on that first tick is not
        // counted as the carrot's effect.
        game.tick(1);
        int mood = MaidStatsStore.get(maid).mood;

        // The first carrot of the day lowers mood by 4, and a second carrot leaves it there.
        CommonHooks.onItemUseFinish(maid, new ItemStack(Items.CARROT), 0, ItemStack.EMPTY);
        assertEquals(mood - 4, MaidStatsStore.get(maid).mood);
        CommonHooks.onItemUseFinish(maid, new ItemStack(Items.CARROT), 0, ItemStack.EMPTY);
        assertEquals(mood - 4, MaidStatsStore.get(maid).mood, "once a day only");
    }
}
