/*
 * Reads and writes values in Minecraft NBT compounds under names carrying the TLMP_ prefix, while
 * still accepting older unprefixed names. Each typed getter looks for the prefixed name first,
 * then the unprefixed one, and when only the old name holds a value it rewrites that value through
 * the matching putter, so a read can change the tag. Each putter writes the prefixed name, deletes
 * the unprefixed one and stamps the compound with this mod's module marker. A compound whose
 * marker names a different module is left untouched: putters do nothing and getters return empty
 * defaults.
 */
package cn.ixvemex.touhou_little_maid_personality.util;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Uniform TLMP_ prefix helper for every internal NBT key.
 */
public final class TlmpTags {
    /**
     * Prefix added to every stored name; key and legacyKey add and strip exactly one copy of it.
     */
    public static final String PREFIX = "TLMP_";
    /**
     * String entry naming the module that owns a compound; its value decides whether
     * belongsToOtherMod blocks every read and write below.
     */
    public static final String MODULE_KEY = PREFIX + "DataModule";

    /**
     * Static helpers only; never instantiated.
     */
    private TlmpTags() {
    }

    /**
     * Returns the prefixed name without doubling the prefix: "Level" gives "TLMP_Level", and
     * "TLMP_Level" is returned as is.
     */
    public static String key(String legacyKey) {
        if (legacyKey != null && legacyKey.startsWith(PREFIX)) {
            return legacyKey;
        }
        return PREFIX + legacyKey;
    }

    /** Unprefixed names are still read, then migrated to the prefixed form. */
    public static String legacyKey(String key) {
        // Strips one leading prefix: "TLMP_Level" gives "Level"; a name without it, or null, comes
        // back unchanged.
        return key != null && key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key;
    }

    public static boolean isManagedKey(String key) {
        // True for any non-null, non-empty name, prefixed or not: "" gives false, "Mood" gives
        // true.
        return key != null && !key.isEmpty();
    }

    /**
     * Deletes the unprefixed copy after a putter has written the prefixed one, so the two names
     * never hold diverging values; for "Level" it removes "Level" while "TLMP_Level" stays.
     */
    private static void removeLegacyName(CompoundTag tag, String legacyKey) {
        String old = legacyKey(legacyKey);
        if (old != null && !old.equals(key(legacyKey))) {
            tag.remove(old);
        }
    }

    public static boolean belongsToOtherMod(CompoundTag tag) {
        // Only a string marker that differs from this mod's id counts as foreign; a null tag, an
        // absent marker or a marker stored with another tag type gives false.
        return tag != null && tag.contains(MODULE_KEY, Tag.TAG_STRING) && !"touhou_little_maid_personality".equals(tag.getString(MODULE_KEY));
    }

    public static void markModule(CompoundTag tag) {
        // Stamps the marker once; an existing matching marker is kept and a foreign one is never
        // overwritten.
        if (tag != null && !belongsToOtherMod(tag) && !tag.contains(MODULE_KEY, Tag.TAG_STRING)) {
            tag.putString(MODULE_KEY, "touhou_little_maid_personality");
        }
    }

    public static void putBoolean(CompoundTag tag, String legacyKey, boolean value) {
        // Same order in every putter: refuse foreign compounds, write under the prefixed name,
        // drop the old name, then mark ownership.
        if (belongsToOtherMod(tag)) return;
        tag.putBoolean(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static boolean getBoolean(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return false;
        String now = key(legacyKey);
        // Booleans are stored as bytes, so any byte entry under this name is read here, with
        // nonzero meaning true.
        if (tag.contains(now, Tag.TAG_BYTE)) return tag.getBoolean(now);
        // The old name is consulted only when the prefixed one is missing or holds another type; a
        // hit is migrated by putBoolean before returning, so the next read finds the prefixed
        // entry.
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_BYTE)) {
            boolean value = tag.getBoolean(old);
            putBoolean(tag, legacyKey, value);
            return value;
        }
        // Missing, foreign or wrongly typed entries all read as false.
        return false;
    }

    public static void putInt(CompoundTag tag, String legacyKey, int value) {
        if (belongsToOtherMod(tag)) return;
        tag.putInt(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static int getInt(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return 0;
        String now = key(legacyKey);
        // Example: a tag holding only "Level"=3 returns 3 and afterwards holds "TLMP_Level"=3 and
        // the module marker, with "Level" removed.
        if (tag.contains(now, Tag.TAG_INT)) return tag.getInt(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_INT)) {
            int value = tag.getInt(old);
            putInt(tag, legacyKey, value);
            return value;
        }
        return 0;
    }

    public static void putLong(CompoundTag tag, String legacyKey, long value) {
        if (belongsToOtherMod(tag)) return;
        tag.putLong(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static long getLong(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return 0L;
        String now = key(legacyKey);
        // Only an entry of long type matches; an int stored under the same name is not widened and
        // reads as 0.
        if (tag.contains(now, Tag.TAG_LONG)) return tag.getLong(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_LONG)) {
            long value = tag.getLong(old);
            putLong(tag, legacyKey, value);
            return value;
        }
        return 0L;
    }

    public static void putDouble(CompoundTag tag, String legacyKey, double value) {
        if (belongsToOtherMod(tag)) return;
        tag.putDouble(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static double getDouble(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return 0.0D;
        String now = key(legacyKey);
        // An entry stored as float or int under this name does not match TAG_DOUBLE and reads as
        // 0.0.
        if (tag.contains(now, Tag.TAG_DOUBLE)) return tag.getDouble(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_DOUBLE)) {
            double value = tag.getDouble(old);
            putDouble(tag, legacyKey, value);
            return value;
        }
        return 0.0D;
    }

    public static void putFloat(CompoundTag tag, String legacyKey, float value) {
        if (belongsToOtherMod(tag)) return;
        tag.putFloat(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static float getFloat(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return 0.0F;
        String now = key(legacyKey);
        // Same lookup and migration order as getInt, restricted to float entries.
        if (tag.contains(now, Tag.TAG_FLOAT)) return tag.getFloat(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_FLOAT)) {
            float value = tag.getFloat(old);
            putFloat(tag, legacyKey, value);
            return value;
        }
        return 0.0F;
    }

    public static void putString(CompoundTag tag, String legacyKey, String value) {
        if (belongsToOtherMod(tag)) return;
        tag.putString(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static String getString(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return "";
        String now = key(legacyKey);
        if (tag.contains(now, Tag.TAG_STRING)) return tag.getString(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_STRING)) {
            String value = tag.getString(old);
            putString(tag, legacyKey, value);
            return value;
        }
        return "";
    }

    public static void putCompound(CompoundTag tag, String legacyKey, CompoundTag value) {
        if (belongsToOtherMod(tag)) return;
        // Stores a copy, so later edits to the caller's compound do not reach the saved tag.
        tag.put(key(legacyKey), value.copy());
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static CompoundTag getCompound(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return new CompoundTag();
        String now = key(legacyKey);
        if (tag.contains(now, Tag.TAG_COMPOUND)) return tag.getCompound(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_COMPOUND)) {
            // The legacy value is copied before migration; putCompound then stores its own copy
            // and removes the old entry.
            CompoundTag value = tag.getCompound(old).copy();
            putCompound(tag, legacyKey, value);
            return value;
        }
        return new CompoundTag();
    }

    public static void putUuid(CompoundTag tag, String legacyKey, UUID value) {
        if (belongsToOtherMod(tag)) return;
        // putUUID stores the UUID as a four-int array, the form getUuid checks for with hasUUID.
        tag.putUUID(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static UUID getUuid(CompoundTag tag, String legacyKey) {
        // Returns null, not a default UUID, when the entry is absent or the compound is foreign.
        if (belongsToOtherMod(tag)) return null;
        String now = key(legacyKey);
        if (tag.hasUUID(now)) return tag.getUUID(now);
        String old = legacyKey(legacyKey);
        if (tag.hasUUID(old)) {
            UUID value = tag.getUUID(old);
            putUuid(tag, legacyKey, value);
            return value;
        }
        return null;
    }

    public static void putUuidString(CompoundTag tag, String legacyKey, UUID value) {
        // Text form of a UUID; null is saved as an empty string, which getUuidString turns back
        // into null.
        putString(tag, legacyKey, value == null ? "" : value.toString());
    }

    public static UUID getUuidString(CompoundTag tag, String legacyKey) {
        String raw = getString(tag, legacyKey);
        if (raw.isEmpty()) return null;
        // Malformed text is treated as absent: the parse exception is caught and null returned
        // instead of propagating.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void putLongArray(CompoundTag tag, String legacyKey, long[] value) {
        if (belongsToOtherMod(tag)) return;
        tag.putLongArray(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static long[] getLongArray(CompoundTag tag, String legacyKey) {
        // Foreign or missing entries give an empty array, never null; the same holds for
        // getIntArray.
        if (belongsToOtherMod(tag)) return new long[0];
        String now = key(legacyKey);
        if (tag.contains(now, Tag.TAG_LONG_ARRAY)) return tag.getLongArray(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_LONG_ARRAY)) {
            long[] value = tag.getLongArray(old);
            putLongArray(tag, legacyKey, value);
            return value;
        }
        return new long[0];
    }

    public static void putIntArray(CompoundTag tag, String legacyKey, int[] value) {
        if (belongsToOtherMod(tag)) return;
        tag.putIntArray(key(legacyKey), value);
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static int[] getIntArray(CompoundTag tag, String legacyKey) {
        if (belongsToOtherMod(tag)) return new int[0];
        String now = key(legacyKey);
        if (tag.contains(now, Tag.TAG_INT_ARRAY)) return tag.getIntArray(now);
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_INT_ARRAY)) {
            int[] value = tag.getIntArray(old);
            putIntArray(tag, legacyKey, value);
            return value;
        }
        return new int[0];
    }

    public static void putList(CompoundTag tag, String legacyKey, ListTag value) {
        if (belongsToOtherMod(tag)) return;
        // Stores a copy, so the caller can keep editing its list without touching the saved tag.
        tag.put(key(legacyKey), value.copy());
        removeLegacyName(tag, legacyKey);
        markModule(tag);
    }

    public static ListTag getList(CompoundTag tag, String legacyKey, int elementType) {
        if (belongsToOtherMod(tag)) return new ListTag();
        String now = key(legacyKey);
        // Both branches hand back a copy, so changes to the returned list do not reach the tag;
        // save them with putList.
        if (tag.contains(now, Tag.TAG_LIST)) return tag.getList(now, elementType).copy();
        String old = legacyKey(legacyKey);
        if (tag.contains(old, Tag.TAG_LIST)) {
            ListTag value = tag.getList(old, elementType).copy();
            putList(tag, legacyKey, value);
            return value;
        }
        return new ListTag();
    }

    public static boolean contains(CompoundTag tag, String legacyKey) {
        // Unlike the typed getters, this handles a null tag, matches either name with any tag
        // type, and never migrates.
        if (tag == null || belongsToOtherMod(tag)) return false;
        return tag.contains(key(legacyKey)) || tag.contains(legacyKey(legacyKey));
    }

    public static boolean contains(CompoundTag tag, String legacyKey, int type) {
        if (tag == null || belongsToOtherMod(tag)) return false;
        // Same as above but the entry under either name must have the given NBT type id.
        return tag.contains(key(legacyKey), type) || tag.contains(legacyKey(legacyKey), type);
    }

    public static void remove(CompoundTag tag, String legacyKey) {
        if (tag == null || belongsToOtherMod(tag)) return;
        // Removes both names so a stale unprefixed entry cannot be migrated back on the next read.
        tag.remove(key(legacyKey));
        tag.remove(legacyKey(legacyKey));
    }
}
