/*
 * Checks the refusals around the item features:
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.PersonalityEditorPackets;
import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the item jobs rest on, and the ways they refuse. */
class ItemRulesTest extends StartedGame {
    /**
     * Each call puts one new stack in the main hand, replacing whatever an earlier use left there,
     * and returns the interaction result so a test can see PASS when an item declines.
     */
    private static InteractionResult use(ServerPlayer player, Item item, EntityMaid maid) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return player.interactOn(maid, InteractionHand.MAIN_HAND);
    }

    @Test
    void aStrangerCannotCaptureRideOrEditAnotherOwnersMaid() {
        ServerPlayer stranger = game.login("Stranger");
        ServerPlayer owner = game.login("Owner");
        // The maid starts with rolls 5 and 0, and stats 0 and 3 at 70. These are known values the
        // refusals below must leave untouched; stat 0 is the one read back as closeness.
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        stranger.setPos(0, 64, 0);
        PersonalityCapabilities.orNull(maid).setRolls(5, 0);
        MaidStatsStore.set(maid, 0, 70);
        MaidStatsStore.set(maid, 3, 70);

        use(stranger, TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get(), maid);
        assertFalse(maid.isRemoved());
        use(stranger, Items.IRON_HORSE_ARMOR, maid);
        assertNull(stranger.getVehicle());
        assertEquals(InteractionResult.PASS, use(stranger, TouhouLittleMaidPersonality.PERSONALITY_EDITOR.get(), maid));

        // What the editor screens would send, from the stranger's client.
        TouhouLittleMaidPersonality.CHANNEL.sendToServer(new PersonalityEditorPackets.ApplyPersonality(maid.getId(), 3, 4));
        // First roll still 5 and closeness still 70 show that neither the personality packet,
        // carrying rolls 3 and 4, nor the stat change to 10 took effect.
        MaidNetwork.setStat(maid.getId(), 0, 10);
        assertEquals(5, PersonalityCapabilities.orNull(maid).getFirstRoll());
        assertEquals(70, MaidStatsStore.get(maid).closeness);
    }

    @Test
    void theRideNeedsMoreThanTheThresholdsAndAStandingMaid() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Stat 0 at 61 clears its threshold while stat 3 at exactly 50 does not, so this refusal
        // rests on stat 3 alone.
        MaidStatsStore.set(maid, 0, 61);
        MaidStatsStore.set(maid, 3, 50);
        use(owner, Items.IRON_HORSE_ARMOR, maid);
        assertNull(owner.getVehicle(), "loyalty must be above 50");

        // With stat 3 at 51 both thresholds are met, so sitting is the only reason left for the
        // second refusal.
        MaidStatsStore.set(maid, 3, 51);
        maid.setOrderedToSit(true);
        use(owner, Items.IRON_HORSE_ARMOR, maid);
        assertNull(owner.getVehicle(), "a sitting maid is not ridden");
    }

    @Test
    void aBattleDeviceSlotThatIsTakenRefusesTheNextMaid() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid first = spawnMaid(owner, 1, 64, 0);
        EntityMaid second = spawnMaid(owner, 2, 64, 0);
        // The first capture fills slot 1. The second interaction uses whatever stack that capture
        // left in the owner's hand, without handing over a new device.
        use(owner, TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get(), first);
        owner.interactOn(second, InteractionHand.MAIN_HAND);
        assertFalse(second.isRemoved(), "slot 1 mode does not fall through to a free slot");
        // The last message shown to the owner must be the occupied notice's translation key.
        assertEquals("touhou_little_maid_personality.message.battle_device.occupied",
                owner.shownMessages().get(owner.shownMessages().size() - 1).key());
    }

    @Test
    void theEternalCoreOffersNothingForAnItemAlreadyUnbreakable() {
        ServerPlayer player = game.login("Player");
        player.experienceLevel = 60;
        AnvilMenu anvil = new AnvilMenu(player.nextContainerId(), player.getInventory());
        player.openMenu(anvil);
        anvil.getSlot(0).set(new ItemStack(Items.GOLDEN_SWORD));
        // Two cores go in the right slot. The first pass makes the sword unbreakable, and that
        // sword is put back into slot 0 for a second pass with the core left over. Starting from
        // 60 levels, one paid pass leaves 30. An empty result slot and 30 levels afterwards show
        // the second pass offered nothing and charged nothing.
        anvil.getSlot(1).set(new ItemStack(TouhouLittleMaidPersonality.ETERNAL_CORE.get(), 2));
        anvil.createResult();
        anvil.getSlot(0).set(anvil.takeResult());
        anvil.createResult();
        assertTrue(anvil.getSlot(2).getItem().isEmpty());
        assertEquals(30, player.experienceLevel);
    }

    @Test
    void aSpentEternalPotatoCannotBeEaten() {
        ServerPlayer player = game.login("Player");
        ItemStack potato = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_ENCHANTED_GOLDEN_POTATO.get());
        // Writing 0 into KEY_USES sets up a spent potato directly, without eating it down through
        // all its uses.
        TouhouLittleMaidPersonality.editTag(potato, t -> t.putInt(EternalEnchantedGoldenPotatoItem.KEY_USES, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, potato);
        // FAIL, with no use begun, means the refusal comes before eating starts.
        assertEquals(InteractionResult.FAIL, player.useItem(InteractionHand.MAIN_HAND).getResult());
        assertFalse(player.isUsingItem());
    }
}
