// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double): one class keeps the type id.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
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

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
