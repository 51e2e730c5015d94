/*
 * Checks maid behaviour that depends on personality rolls, fixed per maid with setRolls: a maid
 * given 28 chats with a maid nearby, a maid given 9 has her fishing catch replaced from the
 * treasure table while one given 2 keeps hers, and a maid given 9 near her owner adds Fortune to
 * the owner's main-hand tool only while it stays there. Each test runs the shared game from
 * StartedGame for set numbers of ticks before asserting.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.springflower.SpringFlowerItem;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidFishedEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidEventDialogueTest extends StartedGame {
    @Test
    void aSocialMaidBesideAnotherMaidChats() {
        EntityMaid social = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(social).setRolls(28, 0);
        // The second maid, two blocks away, gives the first one company.
        spawnMaid(null, 2, 64, 0);
        game.tick(20);
        // The first bubble she shows is expected to be the first social-chatter line.
        assertEquals("dialogue.touhou_little_maid_personality.event.social_chatter.1",
                social.getChatBubbleManager().getChatBubbles().get(0).text().key());
    }

    @Test
    void aLuckyMaidFishesFromTheTreasureTable() {
        // A treasure table with one pool whose only entry is an enchanted book, so whatever it
        // yields is that book; it replaces whatever table is registered under that name.
        game.server().getLootData().put(ResourceLocation.parse("gameplay/fishing/treasure"), new LootTable(List.of(
                new LootPool(List.of(new LootItem(BuiltInRegistries.ITEM.wrapAsHolder(Items.ENCHANTED_BOOK), 1))))));
        EntityMaid lucky = spawnMaid(null, 0, 64, 0);
        PersonalityCapabilities.orNull(lucky).setRolls(9, 0);
        EntityMaid plain = spawnMaid(null, 4, 64, 0);
        PersonalityCapabilities.orNull(plain).setRolls(2, 0);

        // post returns the event it was given, so the drops read below are those left after every
        // listener ran.
        MaidFishedEvent luckyCatch = NeoForge.EVENT_BUS.post(new MaidFishedEvent(lucky, List.of(new ItemStack(Items.COD))));
        MaidFishedEvent plainCatch = NeoForge.EVENT_BUS.post(new MaidFishedEvent(plain, List.of(new ItemStack(Items.COD))));

        assertEquals(1, luckyCatch.getDrops().size());
        assertTrue(luckyCatch.getDrops().get(0).is(Items.ENCHANTED_BOOK));
        assertTrue(plainCatch.getDrops().get(0).is(Items.COD));
    }

    @Test
    void aLuckyMaidsExtraFortuneStaysOnlyWithTheToolHeldInHand() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0.0D, 64.0D, 0.0D);
        PersonalityCapabilities.orNull(spawnMaid(owner, 2, 64, 0)).setRolls(9, 0);
        ItemStack sword = new ItemStack(Items.GOLDEN_SWORD);
        owner.setItemInHand(InteractionHand.MAIN_HAND, sword);
        game.tick(20);
        // A golden sword starts with no Fortune, so level 1 here comes from the maid two blocks
        // from the owner.
        assertEquals(1, SpringFlowerItem.enchLevel(sword, Enchantments.FORTUNE), "boosted while held");

        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setItemInHand(InteractionHand.OFF_HAND, sword);
        game.tick(20);
        assertEquals(0, SpringFlowerItem.enchLevel(sword, Enchantments.FORTUNE), "moved to the off hand");

        owner.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        owner.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // The sword is held again so it is boosted before the drop is checked.
        game.tick(20);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(0, SpringFlowerItem.enchLevel(owner.drop(sword, false).getItem(), Enchantments.FORTUNE), "dropped");

        ItemStack stored = new ItemStack(Items.GOLDEN_SWORD);
        owner.setItemInHand(InteractionHand.MAIN_HAND, stored);
        game.tick(20);
        SimpleContainer chest = new SimpleContainer(1);
        // A bare menu with one slot over the one-slot chest; the two overrides only fill abstract
        // methods, moving nothing on shift-click and never closing on its own.
        owner.openMenu(new AbstractContainerMenu(null, 1) {
            {
                addSlot(new Slot(chest, 0, 0, 0));
            }

            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player player) {
                return true;
            }
        });
        chest.setItem(0, stored);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The sword sits in the chest and the hand is empty before closing, which posts the close
        // event for this menu.
        owner.closeContainer();
        assertEquals(0, SpringFlowerItem.enchLevel(chest.getItem(0), Enchantments.FORTUNE), "put away in a chest");
    }
}
