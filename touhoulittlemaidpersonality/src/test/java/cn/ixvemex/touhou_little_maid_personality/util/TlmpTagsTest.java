/*
 * Tests how TlmpTags reads and writes CompoundTag values under TLMP_-prefixed keys, checking both
 * the values returned and the raw keys left behind. The cases cover legacy migration, tags marked
 * by another mod, and unparseable UUID strings.
 */
package cn.ixvemex.touhou_little_maid_personality.util;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TlmpTagsTest {
    @Test
    void legacyKeysAreReadThenMovedUnderThePrefix() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Mood", 7);
        // Reading the unprefixed legacy key returns its value, then moves it to TLMP_Mood and
        // stamps the module key.
        assertEquals(7, TlmpTags.getInt(tag, "Mood"));
        assertFalse(tag.contains("Mood"));
        assertEquals(7, tag.getInt("TLMP_Mood"));
        assertEquals("touhou_little_maid_personality", tag.getString(TlmpTags.MODULE_KEY));
        // An absent key reads as 0.
        assertEquals(0, TlmpTags.getInt(tag, "Missing"));
    }

    @Test
    void dataMarkedByAnotherModIsLeftAlone() {
        CompoundTag tag = new CompoundTag();
        // With another mod's id under the module key, reads give defaults and the write is
        // expected to leave no TLMP_Owner.
        tag.putString(TlmpTags.MODULE_KEY, "other_mod");
        tag.putBoolean("TLMP_Flag", true);
        TlmpTags.putUuid(tag, "Owner", UUID.randomUUID());
        assertFalse(TlmpTags.getBoolean(tag, "Flag"));
        assertNull(TlmpTags.getUuid(tag, "Owner"));
        assertFalse(tag.contains("TLMP_Owner"));
    }

    @Test
    void uuidStringsThatDoNotParseReadAsNull() {
        CompoundTag tag = new CompoundTag();
        TlmpTags.putString(tag, "Id", "not-a-uuid");
        assertNull(TlmpTags.getUuidString(tag, "Id"));
        UUID id = UUID.randomUUID();
        // This overwrites the unparseable string under the same key.
        TlmpTags.putUuidString(tag, "Id", id);
        assertEquals(id, TlmpTags.getUuidString(tag, "Id"));
        assertTrue(TlmpTags.contains(tag, "Id"));
    }
}
