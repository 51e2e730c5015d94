/*
 * Tests the personality rules. These cover drawing trait ids by config weight, rerolling into
 * distinct pool ids, reading a maid's traits, the editor's limits on settable ids, the owner
 * lookup, and loading old roll data. The weights are config values shared with the game, so each
 * test ends with every weight set back to 1.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersonalityLogicTest extends StartedGame {
    /**
     * Every weight returns to 1 after each test, so the zeros set in the first test cannot skew
     * later draws.
     */
    @AfterEach
    void resetWeights() {
        PersonalityConfig.WEIGHTS.values().forEach(weight -> weight.set(1));
    }

    @Test
    void weightedRollHonoursWeightsAndNeverPicksWeightZero() {
        // Only ids 5 and 7 keep a weight, 20 and 1. Each pool must hold exactly those two ids,
        // with 5 first about 20 times in 21.
        PersonalityConfig.WEIGHTS.values().forEach(weight -> weight.set(0));
        PersonalityConfig.WEIGHTS.get(5).set(20);
        PersonalityConfig.WEIGHTS.get(7).set(1);
        RandomSource random = RandomSource.create(7L);
        int fives = 0;
        for (int i = 0; i < 2100; i++) {
            List<Integer> pool = PersonalityLogic.weightedPool(random);
            assertEquals(2, pool.size(), "only the ids of weight above 0 are drawn");
            assertTrue(pool.containsAll(List.of(5, 7)));
            fives += pool.get(0) == 5 ? 1 : 0;
        }
        // Over 2100 draws, the expected count of 5 first is 2100 × 20 / 21 = 2000. The bounds 1900
        // and 2090 leave room for chance, and the fixed seed 7 makes the run repeatable.
        assertTrue(fives > 1900 && fives < 2090, "20 against 1 picks 5 about 2000 times, was " + fives);

        // With every weight at 0 the pool is empty.
        PersonalityConfig.WEIGHTS.get(5).set(0);
        PersonalityConfig.WEIGHTS.get(7).set(0);
        assertTrue(PersonalityLogic.weightedPool(random).isEmpty());
    }

    @Test
    void rerolledTraitsAreDistinctPoolIds() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        IPersonalityData data = PersonalityCapabilities.orNull(maid);
        RandomSource random = RandomSource.create(3L);
        int pairs = 0;
        for (int i = 0; i < 500; i++) {
            // Each reroll writes into the same capability object read below, so data always shows
            // the latest reroll.
            PersonalityLogic.rerollPersonality(maid, random);
            int first = data.getFirstRoll();
            int second = data.getSecondRoll();
            assertTrue(first == 0 || PersonalityLogic.PERSONALITY_POOL.contains(first));
            // A roll of 0 means no trait. A second trait must be a pool id and must differ from
            // the first.
            assertTrue(second == 0 || PersonalityLogic.PERSONALITY_POOL.contains(second) && second != first);
            pairs += second > 0 ? 1 : 0;
        }
        // The bound of 50 in 500 only checks that two-trait results happen. The rough fifth named
        // in the message is not checked exactly.
        assertTrue(pairs > 50, "about a fifth of the rolls give two traits");
    }

    @Test
    void personalityIsHeldOnEitherRollAndOnlyByMaids() {
        ServerPlayer owner = game.login("Owner");
        EntityMaid maid = spawnMaid(owner, 0, 64, 0);
        IPersonalityData data = PersonalityCapabilities.orNull(maid);
        // hasPersonality accepts either the maid or her data and matches either roll. It is false
        // for a player, whose capability lookup gives null.
        data.setRolls(5, 7);
        assertTrue(PersonalityLogic.hasPersonality(maid, 5));
        assertTrue(PersonalityLogic.hasPersonality(data, 7));
        assertFalse(PersonalityLogic.hasPersonality(maid, 3));
        assertFalse(PersonalityLogic.hasPersonality(owner, 5), "a player holds no personality");
        assertNull(PersonalityCapabilities.orNull(owner));
        // With two traits set, the name component uses the pair key.
        assertEquals("touhou_little_maid_personality.personality.pair", PersonalityLogic.personalityComponent(maid).key());
    }

    @Test
    void editorChoicesAreLimitedToSelectableIds() {
        EntityMaid maid = spawnMaid(null, 0, 64, 0);
        IPersonalityData data = PersonalityCapabilities.orNull(maid);
        // Each case is {first, second, expected first, expected second}. {0, 5} moves 5 into the
        // first slot. {5, 5} drops the duplicate second. {4, 1} keeps only 1, so 4 is refused
        // while 1 is accepted.
        int[][] cases = {{5, 7, 5, 7}, {0, 5, 5, 0}, {5, 5, 5, 0}, {4, 1, 1, 0}, {0, 0, 0, 0}};
        for (int[] c : cases) {
            PersonalityLogic.setPersonality(maid, c[0], c[1]);
            assertArrayEquals(new int[]{c[2], c[3]}, new int[]{data.getFirstRoll(), data.getSecondRoll()},
                    c[0] + "," + c[1]);
        }
        // These three calls start from {0, 0}, the last case above, and leave both rolls at 0.
        // Even a valid 5 is refused when paired with 99.
        PersonalityLogic.setPersonality(maid, 5, 99);
        PersonalityLogic.setPersonality(maid, 50, 0);
        PersonalityLogic.setPersonality(maid, -1, 0);
        assertArrayEquals(new int[]{0, 0}, new int[]{data.getFirstRoll(), data.getSecondRoll()},
                "ids outside the pool, hidden ones and negative ones change nothing");
    }

    @Test
    void ownerIsTheTamingPlayer() {
        ServerPlayer owner = game.login("Owner");
        assertEquals(owner.getUUID(), PersonalityLogic.ownerUuid(spawnMaid(owner, 0, 64, 0)));
        // An untamed maid and a non-maid entity both give a null owner.
        assertNull(PersonalityLogic.ownerUuid(spawnMaid(null, 0, 64, 0)));
        assertNull(PersonalityLogic.ownerUuid(owner));
    }

    @Test
    void legacyRollDataKeepsItsIdsAndIsNotedOnce() {
        ServerPlayer player = game.login("Player");
        // The tag copies saved entity data, with FirstRoll and SecondRoll under the mod's
        // attachment key and no RollVersion. Loading treats this as old roll data.
        CompoundTag rolls = new CompoundTag();
        rolls.putInt("FirstRoll", 3);
        rolls.putInt("SecondRoll", 7);
        CompoundTag attachments = new CompoundTag();
        attachments.put("touhou_little_maid_personality:personality", rolls);
        CompoundTag saved = new CompoundTag();
        saved.put("neoforge:attachments", attachments);

        EntityMaid loaded = EntityMaid.TYPE.create(level);
        loaded.load(saved);
        // A second maid loads the same old data, yet the player gets only one four-line warning.
        EntityMaid another = EntityMaid.TYPE.create(level);
        another.load(saved);

        // Ids 3 and 7 are read exactly as they were stored.
        assertTrue(PersonalityLogic.hasPersonality(loaded, 3) && PersonalityLogic.hasPersonality(loaded, 7),
                "ids are no longer converted");
        List<String> shown = player.shownMessages().stream().map(Component::key).toList();
        assertEquals(4, shown.size(), "one warning of four lines: " + shown);
        assertEquals("message.touhou_little_maid_personality.legacy_roll.title", shown.get(0));
        // Saving the loaded maid again writes a nonzero RollVersion under the same attachment key.
        CompoundTag resaved = loaded.saveWithoutId(new CompoundTag()).getCompound("neoforge:attachments")
                .getCompound("touhou_little_maid_personality:personality");
        assertNotEquals(0, resaved.getInt("RollVersion"), "saved again, the data is current");
    }
}
