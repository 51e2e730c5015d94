/*
 * Checks items a player uses on a maid through interactOn: the gift and its cooldown, the
 * dismissal letter's ask-then-dismiss, the Pandora fruit's reroll with its sync to the client and
 * its refusal on a yandere, and the vow item binding only the maid it names. The use helper puts a
 * fresh single stack in the main hand, so an item used up shows as an empty hand.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Items a player uses on a maid, as the use key does. */
class ItemsOnMaidTest extends StartedGame {
    private InteractionResult use(ServerPlayer player, Item item, EntityMaid maid) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return player.interactOn(maid, InteractionHand.MAIN_HAND);
    }

    @Test
    void giftRaisesTheStatsOncePerCooldown() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        game.tick(1);
        MaidStats before = MaidStatsStore.get(maid);
        // One gift raises closeness by 3, mood by 5 and loyalty by 3, each measured against the
        // stats read just before.
        use(owner, TouhouLittleMaidPersonality.GIFT.get(), maid);
        MaidStats after = MaidStatsStore.get(maid);
        assertEquals(before.closeness + 3, after.closeness);
        assertEquals(before.mood + 5, after.mood);
        assertEquals(before.loyalty + 3, after.loyalty);
        assertTrue(owner.getMainHandItem().isEmpty(), "the gift is used up");

        // The second gift comes at once, inside the cooldown: the interaction returns FAIL and her
        // stats stay as after the first.
        assertEquals(InteractionResult.FAIL, use(owner, TouhouLittleMaidPersonality.GIFT.get(), maid));
        assertEquals(after.closeness, MaidStatsStore.get(maid).closeness, "a second gift within the cooldown does nothing");
    }

    @Test
    void dismissalLetterAsksFirstThenLetsTheMaidGo() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // One belonging goes in her inventory and one in her hand, so the drop check covers both
        // places.
        maid.getMaidInv().setStackInSlot(0, new ItemStack(Items.DIAMOND));
        maid.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_SWORD));
        // The first use of the letter only asks; the same use again on the same maid dismisses
        // her.
        use(owner, TouhouLittleMaidPersonality.DISMISSAL_LETTER.get(), maid);
        assertTrue(maid.isAlive(), "the first use only asks");
        use(owner, TouhouLittleMaidPersonality.DISMISSAL_LETTER.get(), maid);
        assertTrue(maid.isRemoved());
        for (Item belonging : List.of(Items.DIAMOND, Items.GOLDEN_SWORD)) {
            assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof net.minecraft.world.entity.item.ItemEntity item
                    && item.getItem().is(belonging)), "her belongings and what she holds are dropped");
        }
    }

    @Test
    void pandoraFruitRerollsButNotAYandere() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // Rolls of 0 and 0 are not a yandere's, so the fruit applies to her.
        PersonalityCapabilities.orNull(maid).setRolls(0, 0);
        ClientLevel client = Minecraft.getInstance().level;
        // A client-side maid given her entity id mirrors her on the client, so the test can see
        // whether the new rolls reach it; it is removed in finally whatever the outcome.
        EntityMaid copy = EntityMaid.TYPE.create(client);
        copy.setId(maid.getId());
        client.addFreshEntity(copy);
        try {
            use(owner, TouhouLittleMaidPersonality.PANDORA_FRUIT.get(), maid);
            assertEquals(PersonalityCapabilities.orNull(maid).getFirstRoll(), PersonalityCapabilities.orNull(copy).getFirstRoll(),
                    "her client learns the new rolls");
            assertEquals(PersonalityCapabilities.orNull(maid).getSecondRoll(), PersonalityCapabilities.orNull(copy).getSecondRoll());
        } finally {
            client.removeEntity(copy);
        }
        assertTrue(owner.getMainHandItem().isEmpty());
        assertNotEquals(-1, PersonalityCapabilities.orNull(maid).getFirstRoll());

        // A first roll of 1 marks her as a yandere here: the fruit leaves the roll as it was and
        // is not consumed.
        PersonalityCapabilities.orNull(maid).setRolls(1, 0);
        use(owner, TouhouLittleMaidPersonality.PANDORA_FRUIT.get(), maid);
        assertEquals(1, PersonalityCapabilities.orNull(maid).getFirstRoll());
        assertFalse(owner.getMainHandItem().isEmpty(), "the fruit is not used on a yandere");
    }

    /** The vow item as the owner earns it: made out to one maid. */
    private static ItemStack vowFor(EntityMaid maid) {
        // Both tags tie the item to this one maid: her UUID and her current binding token.
        ItemStack vow = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_VOW.get());
        TouhouLittleMaidPersonality.editTag(vow, t -> t.putString("BoundMaid", maid.getUUID().toString()));
        TouhouLittleMaidPersonality.editTag(vow, t -> t.putString("BoundMaidToken", EternalVow.getBindingToken(maid)));
        return vow;
    }

    @Test
    void eternalVowBindsOnlyTheMaidItWasMadeOutTo() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        EntityMaid other = spawnMaid(owner, 2, 64, 0);
        owner.setItemInHand(InteractionHand.MAIN_HAND, vowFor(maid));
        // Used on another maid, the item is refused and binds nothing; it stays in the hand for
        // the maid it names.
        assertEquals(InteractionResult.FAIL, owner.interactOn(other, InteractionHand.MAIN_HAND));
        assertFalse(EternalVow.isBound(other));

        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        assertTrue(EternalVow.isBound(maid));
        // Binding her also marks the owner as holding a vow, and the item is used up.
        assertTrue(EternalVow.hasVow(owner));
        assertTrue(owner.getMainHandItem().isEmpty());
    }
}
