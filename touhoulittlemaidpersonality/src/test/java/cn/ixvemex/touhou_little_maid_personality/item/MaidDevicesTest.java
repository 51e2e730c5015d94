/*
 * Checks devices a player uses first on a maid and then in the world. The battle device captures a
 * maid and releases her where a block face is clicked. The maid radar is tagged with its user and,
 * worn as a bauble, edits the maid's attack list. Horse armour seats the owner on a close, loyal
 * maid. The radar tests bind the bauble to BaubleManager by hand before any maid wears it, and
 * read attack-list entries keyed by the entity type's registry key.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.MaidRadar;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.ride.MaidRideFeature;
import com.github.tartaricacid.touhoulittlemaid.entity.data.inner.AttackListData;
import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitTaskData;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Devices a player uses on a maid and then in the world. */
class MaidDevicesTest extends StartedGame {
    @Test
    void battleDeviceCapturesAMaidAndReleasesHerAtTheClickedFace() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Capture removes the maid entity from the level, and her UUID is what finds the released
        // maid afterwards.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get()));
        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        assertTrue(maid.isRemoved());

        // The click is on the top face of the block at (5, 63, 5), at that face's centre point
        // (5.5, 64, 5.5).
        BlockHitResult ground = new BlockHitResult(new Vec3(5.5, 64, 5.5), Direction.UP, new BlockPos(5, 63, 5), false);
        ItemStack device = owner.getMainHandItem();
        // useOn is called on the item with a built context, so the test fixes the exact face and
        // point of the click.
        device.getItem().useOn(new UseOnContext(owner, InteractionHand.MAIN_HAND, ground));
        EntityMaid released = (EntityMaid) level.getEntity(maid.getUUID());
        // Worked: x 5.5 - 0.8 = 4.7, z stays 5.5, and y 64.5 is half a block above the face at 64.
        assertEquals(new Vec3(4.7, 64.5, 5.5), released.position(), "slot 1 sits 0.8 west of the block's centre");
        assertEquals(owner.getUUID(), released.getOwnerUUID());
    }

    @Test
    void radarIsMadeOutToItsUserAndAsABaubleMarksNearbyPassiveMobsNeutral() {
        ServerPlayer owner = game.login("Owner");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.MAID_RADAR.get()));
        // Using the radar in the air writes the user's UUID, as a string, under
        // MaidRadar.RADAR_OWNER in the stack's tag.
        owner.useItem(InteractionHand.MAIN_HAND);
        ItemStack radar = owner.getMainHandItem();
        assertEquals(owner.getUUID().toString(), TouhouLittleMaidPersonality.tagOf(radar).getString(MaidRadar.RADAR_OWNER));

        // The maid mod binds the bauble through the mod's @LittleMaidExtension, which is not built yet.
        MaidRadar.bindBauble(BaubleManager.getInstance());
        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        Fox fox = EntityType.FOX.create(level);
        // The fox stands 5 blocks from the maid along x, and 40 ticks of wearing the radar must be
        // enough to list its type as NEUTRAL.
        fox.setPos(5, 64, 0);
        level.addFreshEntity(fox);
        maid.getMaidBauble().setStackInSlot(0, radar);
        game.tick(40);
        ResourceLocation foxId = EntityType.getKey(EntityType.FOX);
        AttackListData attackList = maid.getData(InitTaskData.ATTACK_LIST);
        assertEquals(MonsterType.NEUTRAL, attackList.attackGroups().get(foxId));

        // One tick after bauble slot 0 is cleared, the fox entry must be gone entirely rather than
        // moved to another group.
        maid.getMaidBauble().setStackInSlot(0, ItemStack.EMPTY);
        game.tick(1);
        assertFalse(attackList.attackGroups().containsKey(foxId), "taking the radar off undoes its entries");
    }

    @Test
    void aTargetTakenByARadarMaidIsSharedAsHostileWithTheOwnersOtherRadarMaids() {
        ServerPlayer owner = game.login("Owner");
        MaidRadar.bindBauble(BaubleManager.getInstance());
        // spawnMaid gets 0 and 40 for the two maids, so only the spotter is placed beside the fox
        // at 2.
        EntityMaid spotter = spawnMaid(owner, 0, 64, 0);
        EntityMaid other = spawnMaid(owner, 40, 64, 0);
        for (EntityMaid maid : new EntityMaid[] {spotter, other}) {
            // Each radar is tagged directly with the owner's UUID string, the same value that
            // using the radar in the air writes.
            ItemStack radar = new ItemStack(TouhouLittleMaidPersonality.MAID_RADAR.get());
            TouhouLittleMaidPersonality.editTag(radar, t -> t.putString(MaidRadar.RADAR_OWNER, owner.getUUID().toString()));
            maid.getMaidBauble().setStackInSlot(0, radar);
        }
        Fox fox = EntityType.FOX.create(level);
        fox.setPos(2, 64, 0);
        level.addFreshEntity(fox);
        // No tick runs between setTarget on the spotter and the read of the other maid's list, so
        // the sharing must happen within setTarget itself.
        spotter.setTarget(fox);
        AttackListData attackList = other.getData(InitTaskData.ATTACK_LIST);
        assertEquals(MonsterType.HOSTILE, attackList.attackGroups().get(EntityType.getKey(EntityType.FOX)));
    }

    @Test
    void horseArmorOnACloseLoyalMaidSeatsTheOwnerOnHer() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Stat 0 at 61 and stat 3 at 51 each sit one above the values ItemRulesTest finds refused,
        // 60 being implied by the test name and 50 shown there.
        MaidStatsStore.set(maid, 0, 61);
        MaidStatsStore.set(maid, 3, 51);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_HORSE_ARMOR));
        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        // The owner rides a RideSeat, and the seat rides the maid, so the maid is the vehicle of
        // the owner's vehicle.
        assertTrue(owner.getVehicle() instanceof MaidRideFeature.RideSeat);
        assertEquals(maid, owner.getVehicle().getVehicle());
        game.tick(1);
        assertTrue(maid.isNoAi(), "she moves by the rider's input");
    }
}
