/*
 * Unit tests of the stats holder that need no running game: stat indices passed to add, locks,
 * clamping, preset caps, one-time closeness milestones, and saving to and loading from a
 * CompoundTag.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaidStatsTest {
    @Test
    void locksClampsAndObsessionCap() {
        MaidStats stats = new MaidStats();
        stats.lockMask = MaidStats.LOCK_MOOD;
        stats.add(1, 30);
        assertEquals(MaidStats.DEFAULT_MOOD, stats.mood, "a locked stat does not move");
        // Index 0 is closeness here, and 500 is clamped to its cap of 100; index 2 is resentment,
        // and lowering it by 5 stops at 0.
        stats.add(0, 500);
        assertEquals(100, stats.closeness);
        stats.add(2, -5);
        assertEquals(0, stats.resentment);

        // The fifth preset value, 150, is above the usual cap of 100, so obsession's cap becomes
        // 150 while closeness keeps 100, and adding 100 more then stops at 150.
        stats.applyPreset(10, 20, 30, 40, 150, 0);
        assertEquals(150, stats.obsession, "a preset above the cap raises the obsession cap");
        assertEquals(150, stats.cap(4));
        assertEquals(100, stats.cap(0));
        stats.add(4, 100);
        assertEquals(150, stats.obsession);
    }

    @Test
    void closenessMilestonesPayOnceEach() {
        MaidStats stats = new MaidStats();
        // Favorability 200 passes both the 64 and the 192 thresholds, which sets milestone bits 0
        // and 1 (0b011) and pays 30 closeness in total.
        stats.favorability = 200;
        stats.applyClosenessMilestones(0);
        assertEquals(MaidStats.DEFAULT_CLOSENESS + 30, stats.closeness, "64 and 192 were both crossed");
        assertEquals(0b011, stats.milestones);
        stats.applyClosenessMilestones(0);
        assertEquals(MaidStats.DEFAULT_CLOSENESS + 30, stats.closeness, "a milestone pays once");
    }

    @Test
    void saveLoadRoundTripAndStoredMatch() {
        MaidStats stats = new MaidStats();
        stats.applyPreset(1, 2, 3, 4, 5, MaidStats.LOCK_LOYALTY);
        stats.lastRewardDay = 7;
        stats.sleeping = true;
        CompoundTag saved = stats.save();
        MaidStats loaded = MaidStats.load(saved);
        assertEquals(saved, loaded.save());
        assertTrue(loaded.matchesStored(saved));
        loaded.mood = 50;
        assertFalse(loaded.matchesStored(saved));
        // A tag with none of the keys loads the default values.
        assertEquals(MaidStats.DEFAULT_LOYALTY, MaidStats.load(new CompoundTag()).loyalty);
    }
}
