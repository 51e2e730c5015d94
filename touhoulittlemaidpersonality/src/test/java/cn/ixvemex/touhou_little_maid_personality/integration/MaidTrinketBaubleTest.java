/*
 * Checks that loot trinkets in a maid's bauble slots act only while worn. After they are bound to
 * the bauble manager, a pet collar goes in slot 0 and a patch of light in slot 1. Within 20 ticks
 * her max health must rise from 20 to 30 and a light block must appear at her feet. Clearing both
 * slots must undo each effect one tick later.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Loot trinkets worn in a maid's bauble slots. */
class MaidTrinketBaubleTest extends StartedGame {
    private static ItemStack trinket(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", path)));
    }

    @Test
    void wornTrinketsActWhileWornAndAreUndoneWhenTakenOff() {
        // The maid mod binds them through the mod's maid extension (not in the build yet), as here.
        LootTrinketMaidBauble.bindAll(BaubleManager.getInstance());
        EntityMaid maid = spawnMaid(game.login("Owner"), 1, 64, 0);
        maid.getMaidBauble().setStackInSlot(0, trinket("pet_collar"));
        maid.getMaidBauble().setStackInSlot(1, trinket("a_patch_of_light"));
        game.tick(20);
        // Half of the base 20 is 10, giving 30.
        assertEquals(30.0F, maid.getMaxHealth(), "the collar adds half her health");
        // The maid was spawned at 1, 64, 0, the very block checked here.
        assertTrue(level.getBlockState(new BlockPos(1, 64, 0)).is(Blocks.LIGHT), "a light at her feet");

        maid.getMaidBauble().setStackInSlot(0, ItemStack.EMPTY);
        maid.getMaidBauble().setStackInSlot(1, ItemStack.EMPTY);
        // A single tick must suffice for both effects to be removed.
        game.tick(1);
        assertEquals(20.0F, maid.getMaxHealth());
        assertFalse(level.getBlockState(new BlockPos(1, 64, 0)).is(Blocks.LIGHT));
    }
}
