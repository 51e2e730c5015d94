// Stand-in for Minecraft's list NBT tag: a real list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.list.add(tag.copy());
        }
        return copy;
    }

    @Override
    public ListTag m_6426_() {
        return copy();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    /**
     * Any tag type is accepted here, unlike Minecraft's list tag, which throws
     * UnsupportedOperationException when the element's type differs from the list's.
     */
    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    public String getString(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.getAsString() : "";
    }

    public String m_128778_(int index) {
        return getString(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag m_128728_(int index) {
        return getCompound(index);
    }

    public int getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
