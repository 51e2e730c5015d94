/*
 * Exercises the records kept for the whole save. These are the vow ledger, the vowed-player flag,
 * revival entries by dimension and position, first-come structure preset claims, and the once-only
 * recipient sets. Several tests save the level's data storage, fetch the record again through the
 * server, and check that what was written is still there.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.integration.StructurePresetClaims;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The save-level ledgers behind the vow, revival, preset and once-only gift jobs. */
class SavedLedgersTest extends StartedGame {
    @Test
    void vowLedgerKeepsOneTokenPerPlayerAndSurvivesASave() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        EternalVowLedger ledger = EternalVowLedger.get(level);
        ledger.markVow(a);
        assertTrue(ledger.hasVow(a));
        // adoptMaidToken sets a token only when the vow has none, and returns true when it does. A
        // second adopt for the same player returns false and keeps tok-a.
        assertTrue(ledger.adoptMaidToken(a, "tok-a"), "a vow without a token adopts one");
        assertFalse(ledger.adoptMaidToken(a, "tok-other"), "a set token is not replaced by adopting");
        ledger.markVow(b, "tok-b");
        assertEquals(b, ledger.playerOfToken("tok-b"));
        // An empty token maps to no player.
        assertNull(ledger.playerOfToken(""));

        // After the save, the record fetched through the server still holds tok-a. clearVow then
        // removes the vow.
        level.getDataStorage().save();
        EternalVowLedger reloaded = EternalVowLedger.get(game.server());
        assertEquals("tok-a", reloaded.maidTokenOf(a));
        reloaded.clearVow(a);
        assertFalse(reloaded.hasVow(a));
    }

    @Test
    void legacyVowEntriesAreRewrittenOnLoad() {
        // An entry holding Player and Maid UUIDs under Vows is the old layout. Loading it marks
        // the ledger dirty, so it is written again on the next save.
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Player", UUID.randomUUID());
        entry.putUUID("Maid", UUID.randomUUID());
        CompoundTag vows = new CompoundTag();
        vows.put("0", entry);
        CompoundTag tag = new CompoundTag();
        tag.put("Vows", vows);
        assertTrue(EternalVowLedger.load(tag).isDirty());
    }

    @Test
    void vowedPlayersAreRemembered() {
        UUID player = UUID.randomUUID();
        VowPlayerData.setVowed(game.server(), player, true);
        level.getDataStorage().save();
        assertTrue(VowPlayerData.isVowed(game.server(), player));
        VowPlayerData.setVowed(game.server(), player, false);
        assertFalse(VowPlayerData.isVowed(game.server(), player));
    }

    @Test
    void revivalEntriesAreFoundNearbyAndReplacedAtTheSamePlace() {
        RevivalPersonalityData data = RevivalPersonalityData.get(level);
        // Two puts at (10, 64, 10) keep only the later one, with rolls 5 and 6. Its empty stats
        // tag is stored as null.
        data.put("minecraft:overworld", new BlockPos(10, 64, 10), 3, 4, 1L, null, "owner");
        data.put("minecraft:overworld", new BlockPos(10, 64, 10), 5, 6, 2L, new CompoundTag(), null);
        data.put("minecraft:overworld", new BlockPos(40, 64, 40), 7, 8, 3L, null, "");

        // With radius 5, a search from (12, 64, 11) finds (10, 64, 10). It misses the other
        // dimension and (20, 64, 20), which is ten blocks off on two axes.
        RevivalPersonalityData.Personality near = data.findNearby("minecraft:overworld", new BlockPos(12, 64, 11), 5);
        assertEquals(5, near.first(), "the later entry at the same place replaced the earlier one");
        assertNull(near.stats(), "empty stats are dropped");
        assertNull(data.findNearby("minecraft:the_nether", new BlockPos(10, 64, 10), 5));
        assertNull(data.findNearby("minecraft:overworld", new BlockPos(20, 64, 20), 5));
        // hasOwnerEntry is false for owner, because the later put replaced that entry with a null
        // owner.
        assertFalse(data.hasOwnerEntry("owner"));

        level.getDataStorage().save();
        RevivalPersonalityData reloaded = RevivalPersonalityData.get(game.server());
        assertTrue(reloaded.hasEntryAt("minecraft:overworld", new BlockPos(40, 64, 40), ""));
    }

    @Test
    void revivalListKeepsTheNewest128() {
        RevivalPersonalityData data = RevivalPersonalityData.get(level);
        // 130 entries are placed 100 blocks apart, created 0 to 129. Only the newest 128 remain,
        // so created 0 at the origin is gone while created 129 at x 12900 is still found.
        for (int i = 0; i < 130; i++) {
            data.put("minecraft:overworld", new BlockPos(i * 100, 0, 0), 1, 2, i, null, "");
        }
        assertNull(data.findNearby("minecraft:overworld", new BlockPos(0, 0, 0), 1));
        assertEquals(129L, data.findNearby("minecraft:overworld", new BlockPos(12900, 0, 0), 1).created());
    }

    @Test
    void structurePresetGoesToTheFirstClaimant() {
        UUID first = UUID.randomUUID();
        assertTrue(StructurePresetClaims.isUnclaimed(level, "village"));
        // The first claim wins. The second claimant does not take it over, and any player other
        // than the first counts as claimed by another.
        StructurePresetClaims.claim(level, "village", first);
        StructurePresetClaims.claim(level, "village", UUID.randomUUID());
        assertFalse(StructurePresetClaims.claimedByOther(level, "village", first));
        assertTrue(StructurePresetClaims.claimedByOther(level, "village", UUID.randomUUID()));
    }

    @Test
    void onceOnlyRecipientsAreMarkedOnce() {
        UUID player = UUID.randomUUID();
        // markReceived returns true only the first time for a player, and the mark is read back
        // after a save. get returns the same object on repeated calls, and markReset refuses a
        // null player.
        assertTrue(HandbookRecipients.get(game.server()).markReceived(player));
        assertFalse(HandbookRecipients.get(game.server()).markReceived(player));
        level.getDataStorage().save();
        assertTrue(HandbookRecipients.get(game.server()).hasReceived(player));
        assertSame(LootFlowerRecipients.get(game.server()), LootFlowerRecipients.get(game.server()));
        assertTrue(MigratedMaidResets.get(game.server()).markReset(player));
        assertFalse(MigratedMaidResets.get(game.server()).markReset(null));
    }
}
