// Stand-in for Minecraft's per-save data. Both save forms exist: the 1.21 one hands on to the 1.20 one.
package net.minecraft.world.level.saveddata;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class SavedData {
    private boolean dirty;

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return m_7176_(tag);
    }

    /**
     * This default writes nothing and returns the tag as given, unlike Minecraft, where every
     * subclass must write its own data.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }

    public void setDirty() {
        setDirty(true);
    }

    public void m_77762_() {
        setDirty();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
