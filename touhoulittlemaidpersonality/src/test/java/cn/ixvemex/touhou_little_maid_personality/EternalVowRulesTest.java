/*
 * Checks the rules the vow rests on: a player may hold one vow, a bound maid's archive can only
 * come back when she is gone, waking beside an unready maid names what is missing, a one-trait
 * maid needs only one trinket, and owner data changed from outside is written back. It reuses
 * EternalVowJobsTest's swear, readyForVow and vowItems helpers.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.api.migration.MaidMigrationBridge;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the vow's jobs rest on: one vow per player, the requirements, and records that heal themselves. */
class EternalVowRulesTest extends StartedGame {
    /**
     * The persistent-data key that holds the vow owner's UUID; the test overwrites both it and the
     * EternalVowOwner key but reads back only this one.
     */
    private static final String OWNER_KEY = "TLMP_EternalVowOwner";

    @Test
    void aSecondVowItemDissolvesInTheHandsOfAPlayerWhoAlreadyHasOne() {
        ServerPlayer owner = game.login("Owner");
        EternalVowJobsTest.swear(owner, spawnMaid(owner, 1, 64, 0));
        EntityMaid second = spawnMaid(owner, 2, 64, 0);
        ItemStack vow = new ItemStack(TouhouLittleMaidPersonality.ETERNAL_VOW.get());
        // This item is made out to the second maid by UUID; her owner is already vowed, so using
        // it fails, the item is lost and she stays unbound.
        TouhouLittleMaidPersonality.editTag(vow, t -> t.putString("BoundMaid", second.getUUID().toString()));
        owner.setItemInHand(InteractionHand.MAIN_HAND, vow);
        assertEquals(InteractionResult.FAIL, owner.interactOn(second, InteractionHand.MAIN_HAND));
        assertTrue(owner.getMainHandItem().isEmpty(), "the item is lost");
        assertFalse(EternalVow.isBound(second));
    }

    @Test
    void aBoundMaidsArchiveIsRefusedToAnotherPlayerAndBesideHerLivingSelf() {
        ServerPlayer owner = game.login("Owner");
        ServerPlayer other = game.login("Other");
        EntityMaid maid = EternalVowJobsTest.swear(owner, spawnMaid(owner, 1, 64, 0));
        CompoundTag archive = MaidMigrationBridge.exportArchive(maid);
        // importArchiveIfAllowed returns 0 when it refuses: into another player's maid, and into
        // another of the owner's maids while she is still alive.
        assertEquals(0, MaidMigrationBridge.importArchiveIfAllowed(spawnMaid(other, 2, 64, 0), archive), "another player's maid");
        assertEquals(0, MaidMigrationBridge.importArchiveIfAllowed(spawnMaid(owner, 3, 64, 0), archive), "her vow is taken");
        maid.discard();
        // Once she is discarded, the same archive goes in and the returned count is positive.
        assertTrue(MaidMigrationBridge.importArchiveIfAllowed(spawnMaid(owner, 4, 64, 0), archive) > 0, "without her, she comes back");
    }

    @Test
    void wakingBesideAMaidNotYetReadyNamesWhatIsMissing() {
        ServerPlayer owner = game.login("Owner");
        spawnMaid(owner, 1, 64, 0);
        // A freshly spawned maid falls short on stats, so the stats requirement key is among the
        // messages and no vow item is handed out.
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        assertTrue(owner.shownMessages().stream().map(Component::key)
                .anyMatch("message.touhou_little_maid_personality.eternal_vow.require.stats"::equals));
        assertTrue(owner.getInventory().items.stream().noneMatch(s -> s.is(TouhouLittleMaidPersonality.ETERNAL_VOW.get())));
    }

    @Test
    void aOneTraitMaidNeedsOnlyHerOneTrinket() {
        ServerPlayer owner = game.login("Owner");
        owner.setPos(0, 64, 0);
        EntityMaid maid = spawnMaid(owner, 1, 64, 0);
        // A second roll of 0 leaves her with one trait, so the camera in slot 0 alone meets the
        // trinket rule.
        PersonalityCapabilities.orNull(maid).setRolls(2, 0);
        maid.getMaidBauble().setStackInSlot(0, new ItemStack(TouhouLittleMaidPersonality.CAMERA.get()));
        EternalVowJobsTest.readyForVow(game, owner, maid);
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(owner, false, true));
        assertEquals(1, EternalVowJobsTest.vowItems(owner).size());
    }

    @Test
    void vowDataChangedFromOutsideIsWrittenBack() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = EternalVowJobsTest.swear(owner, spawnMaid(owner, 1, 64, 0));
        // After the vow's data is in place, both owner keys are overwritten with another player's
        // UUID; 20 ticks later the owner key reads the vow owner again.
        game.tick(20);
        String other = game.login("Other").getUUID().toString();
        maid.getPersistentData().putString(OWNER_KEY, other);
        maid.getPersistentData().putString("EternalVowOwner", other);
        game.tick(20);
        assertEquals(owner.getUUID().toString(), maid.getPersistentData().getString(OWNER_KEY));
    }

    @Test
    void aClickOfTheVowOwnerTakesBackAMaidWhoseOwnerDrifted() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = EternalVowJobsTest.swear(owner, spawnMaid(owner, 1, 64, 0));
        // The maid's owner is switched to another player; an empty-handed click by the vow owner
        // sets it back to him.
        maid.setOwnerUUID(game.login("Other").getUUID());
        owner.interactOn(maid, InteractionHand.MAIN_HAND);
        assertEquals(owner.getUUID(), maid.getOwnerUUID());
    }
}
