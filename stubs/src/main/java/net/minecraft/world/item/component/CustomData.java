// Stand-in for Minecraft's custom data component: a compound tag kept on a stack.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import java.util.function.Consumer;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Changes the stack's data of that type through a copy of its tag. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> mutation) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        mutation.accept(copy);
        if (copy.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, new CustomData(copy));
        }
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** The live tag, which 1.20-style callers change in place. */
    public CompoundTag getUnsafe() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData c && c.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
