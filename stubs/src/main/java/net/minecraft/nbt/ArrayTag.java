// Stand-in for Minecraft's int and long array NBT tags.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(byte id, Object array) {
        this.id = id;
        this.array = array;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return new ArrayTag(id, array instanceof int[] i ? i.clone() : ((long[]) array).clone());
    }

    Object array() {
        return array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag a && a.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{a.array});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{array});
    }

    /**
     * Prints as [1, 2, 3] here, whereas Minecraft's array tags print in SNBT form such as
     * [I;1,2,3].
     */
    @Override
    public String toString() {
        return array instanceof int[] i ? Arrays.toString(i) : Arrays.toString((long[]) array);
    }
}
