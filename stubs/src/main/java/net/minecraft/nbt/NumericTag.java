// Stand-in for Minecraft's numeric NBT tag base: a number with its type id.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    public Number getAsNumber() {
        return value;
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public double getAsDouble() {
        return value.doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    /**
     * Prints the bare number, unlike Minecraft, whose SNBT adds type suffixes such as 1b, 5L or
     * 1.5f.
     */
    @Override
    public String toString() {
        return value.toString();
    }
}
