package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

        assertEquals(-1, ForgeHooks.onItemUseStart(owner, bread, 32), "the owner does not get to eat");
        assertEquals(2, bread.getCount());
        assertEquals(32, ForgeHooks.onItemUseStart(owner, bread, 32), "once a day only");
    }
}
