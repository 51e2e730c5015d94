// Stand-in for Minecraft's float NBT tag.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(TAG_FLOAT, value);
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }
}
