// Stand-in for Minecraft's item stack: an item, a count, custom data and a custom name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    public static final ItemStack f_41583_ = EMPTY;
    private final Item item;
    private int count;
    private CompoundTag tag;
    private Component customName;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public boolean m_41619_() {
        return isEmpty();
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize();
    }

    public int getUseDuration(net.minecraft.world.entity.LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isInTag(tag, getItem());
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        copy.customName = customName;
        return copy;
    }

    public ItemStack m_41777_() {
        return copy();
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public boolean hasTag() {
        return tag != null;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    public void m_41751_(CompoundTag tag) {
        setTag(tag);
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public CompoundTag m_41784_() {
        return getOrCreateTag();
    }

    public boolean hasCustomHoverName() {
        return customName != null;
    }

    public boolean m_41788_() {
        return hasCustomHoverName();
    }

    public ItemStack setHoverName(Component name) {
        this.customName = name;
        return this;
    }

    public Component getHoverName() {
        return customName != null ? customName : getItem().getName(this);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameTags(a, b);
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && java.util.Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
