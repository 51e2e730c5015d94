/*
 * Checks that, with a pat mod present, a sneaking owner using a hand on a maid pats her at most
 * once per cooldown. An item registered under the petpet namespace makes the mod count as present.
 * Two interactions one tick apart must raise favorability and closeness by exactly 1 each and
 * leave loyalty unchanged. The second pat therefore gives nothing, and the pat item in hand must
 * not add a second reward.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** With a pat mod (petpet) present: sneaking and using a hand on a maid pats her. */
class PatModsWithModsTest extends StartedGame {
    /** The pat mod's item, as far as the mod sees it: its id names the mod. */
    private static final Item PAT_ITEM = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("petpet", "petpet"), new Item(new Item.Properties()));

    @Test
    void aPatRewardsHerOnceEvenWithAPatItemInHandAndThenWaitsItsCooldown() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        owner.setShiftKeyDown(true);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PAT_ITEM));
        // The stats are read before any pat and again after both, so the comparison covers the two
        // interactions together.
        MaidStats before = MaidStatsStore.get(maid);
        int favorability = maid.getFavorability();
        for (int pat = 0; pat < 2; pat++) {
            owner.interactOn(maid, InteractionHand.MAIN_HAND);
            game.tick(1);
        }
        MaidStats after = MaidStatsStore.get(maid);
        assertEquals(favorability + 1, maid.getFavorability());
        assertEquals(before.closeness + 1, after.closeness);
        assertEquals(before.loyalty, after.loyalty);
    }
}
