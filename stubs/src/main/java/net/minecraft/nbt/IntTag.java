// Stand-in for Minecraft's int NBT tag.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) {
        super(TAG_INT, value);
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }
}
