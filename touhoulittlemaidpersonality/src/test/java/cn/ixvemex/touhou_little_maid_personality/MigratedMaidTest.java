/*
 * Checks a maid who carries the import marker when she first joins a level. Her stored cooldown
 * and day keys are removed, while other keys and her stats stay. Her pending revival flag reads
 * false once enough ticks have passed.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A maid brought over from another world. */
class MigratedMaidTest extends StartedGame {
    @Test
    void herOldWorldsTickAndDayKeysAreClearedWhenSheFirstJoins() {
        EntityMaid maid = EntityMaid.TYPE.create(level);
        CompoundTag data = maid.getPersistentData();
        // The marker and keys are written before addFreshEntity, because the clearing happens when
        // she is added.
        data.putBoolean(MigratedMaidTickReset.MFM_IMPORT_MARKER, true);
        TlmpTags.putLong(data, "maid_good_cd_until", 9_000_000L);
        TlmpTags.putLong(data, "pe2_day", 4_000L);
        TlmpTags.putLong(data, "VowGiftCount", 7L);
        level.addFreshEntity(maid);
        assertFalse(TlmpTags.contains(data, "maid_good_cd_until"));
        assertFalse(TlmpTags.contains(data, "pe2_day"));
        assertTrue(TlmpTags.contains(data, "VowGiftCount"), "other keys stay");
    }

    @Test
    void herStatsStayAndHerWaitForAShrineRecordTimesOut() {
        game.tick(1);
        EntityMaid maid = EntityMaid.TYPE.create(level);
        CompoundTag data = maid.getPersistentData();
        data.putBoolean(MigratedMaidTickReset.MFM_IMPORT_MARKER, true);
        // Stat index 1 is set to 77 and read back as mood after she joins, so joining keeps her
        // stats.
        MaidStatsStore.set(maid, 1, 77);
        level.addFreshEntity(maid);
        assertEquals(77, MaidStatsStore.get(maid).mood);
        // 202 ticks is just past the 200 named in the message, and by then the pending flag must
        // read false.
        game.tick(202);
        assertFalse(TlmpTags.getBoolean(data, "PersonalityRevivalPending"), "she gives up waiting after 200 ticks");
    }
}
