// Stand-in for Minecraft's compound NBT tag: a real ordered map from keys to tags.
// Readable and obfuscated names of the same operation share one body.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, unlike Minecraft's compound tag, whose hash map gives
     * no set order to getAllKeys, iteration or toString.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public CompoundTag m_6426_() {
        return copy();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public Set<String> m_128431_() {
        return getAllKeys();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean m_128456_() {
        return isEmpty();
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag m_128365_(String key, Tag tag) {
        return put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag m_128423_(String key) {
        return get(key);
    }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128441_(String key) {
        return contains(key);
    }

    public boolean contains(String key, int type) {
        int id = getTagType(key);
        if (id == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean m_128425_(String key, int type) {
        return contains(key, type);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void m_128473_(String key) {
        remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber() : 0;
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void m_128379_(String key, boolean value) {
        putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public boolean m_128471_(String key) {
        return getBoolean(key);
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void m_128405_(String key, int value) {
        putInt(key, value);
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public int m_128451_(String key) {
        return getInt(key);
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void m_128356_(String key, long value) {
        putLong(key, value);
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public long m_128454_(String key) {
        return getLong(key);
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void m_128347_(String key, double value) {
        putDouble(key, value);
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public double m_128459_(String key) {
        return getDouble(key);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void m_128359_(String key, String value) {
        putString(key, value);
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public String m_128461_(String key) {
        return getString(key);
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new ArrayTag(TAG_INT_ARRAY, value));
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof int[] i ? i : new int[0];
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new ArrayTag(TAG_LONG_ARRAY, value));
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof long[] l ? l : new long[0];
    }

    public void putUUID(String key, UUID value) {
        putIntArray(key, new int[]{(int) (value.getMostSignificantBits() >> 32), (int) value.getMostSignificantBits(),
                (int) (value.getLeastSignificantBits() >> 32), (int) value.getLeastSignificantBits()});
    }

    public void m_128362_(String key, UUID value) {
        putUUID(key, value);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof int[] i && i.length == 4;
    }

    public boolean m_128403_(String key) {
        return hasUUID(key);
    }

    public UUID getUUID(String key) {
        int[] i = getIntArray(key);
        if (i.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + i.length);
        }
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }

    public UUID m_128342_(String key) {
        return getUUID(key);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag m_128469_(String key) {
        return getCompound(key);
    }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    public ListTag m_128437_(String key, int type) {
        return getList(key, type);
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(k, v.copy());
            }
        });
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v));
        return out.append('}').toString();
    }
}
