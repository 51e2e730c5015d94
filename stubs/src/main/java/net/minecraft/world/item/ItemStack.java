// Stand-in for Minecraft's item stack: an item, a count and data components (custom data, custom name, food,
// enchantments, damage...). The 1.20 tag calls read and change the custom data component's tag in place.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    public static final ItemStack f_41583_ = EMPTY;
    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) {
            components.putAll(this.item.defaultComponents());
        }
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

    public Item m_41720_() {
        return getItem();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public int m_41613_() {
        return getCount();
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void m_41774_(int amount) {
        shrink(amount);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean m_150930_(Item other) {
        return is(other);
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isInTag(tag, getItem());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        components.forEach((type, value) -> copy.components.put(type,
                value instanceof CustomData data ? CustomData.of(data.getUnsafe()) : value));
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

    public ItemStack m_255036_(int count) {
        return copyWithCount(count);
    }

    public CompoundTag getTag() {
        CustomData data = get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.getUnsafe();
    }

    public CompoundTag m_41783_() {
        return getTag();
    }

    public boolean hasTag() {
        return has(DataComponents.CUSTOM_DATA);
    }

    public boolean m_41782_() {
        return hasTag();
    }

    public void setTag(CompoundTag tag) {
        if (tag == null) {
            remove(DataComponents.CUSTOM_DATA);
        } else {
            set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    public void m_41751_(CompoundTag tag) {
        setTag(tag);
    }

    public CompoundTag getOrCreateTag() {
        if (!hasTag()) {
            set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
        }
        return getTag();
    }

    public CompoundTag m_41784_() {
        return getOrCreateTag();
    }

    public boolean hasCustomHoverName() {
        return has(DataComponents.CUSTOM_NAME);
    }

    public boolean m_41788_() {
        return hasCustomHoverName();
    }

    public ItemStack setHoverName(Component name) {
        set(DataComponents.CUSTOM_NAME, name);
        return this;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return get(DataComponents.FOOD);
    }

    public boolean m_41614_() {
        return has(DataComponents.FOOD);
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        EnchantmentHelper.updateEnchantments(this, m -> m.set(enchantment, Math.max(level, m.getLevel(enchantment))));
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return EnchantmentHelper.m_44843_(enchantment, this);
    }

    /** An unbreakable stack takes no wear. */
    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    /** Wears the stack; when it breaks, it is used up and the callback runs. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // Unlike Minecraft, wear here ignores creative players and the Unbreaking enchantment:
        // every positive amount lands in full, and the level passed to hurtAndBreak is not used.
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
            onBroken.accept(entity);
        }
    }

    public void hurtAndBreak(int amount, net.minecraft.server.level.ServerLevel level, LivingEntity entity,
                             Consumer<Item> onBroken) {
        Item broken = getItem();
        m_41622_(amount, entity, e -> onBroken.accept(broken));
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** Writes the item id, count, custom data and custom name. */
    public Tag save(HolderLookup.Provider registries) {
        // Any other component, such as enchantments, damage or food, is dropped, unlike Minecraft,
        // which writes every component that differs from the item's defaults.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        if (hasTag()) {
            tag.put("custom_data", getTag().copy());
        }
        if (hasCustomHoverName()) {
            tag.putString("custom_name", Component.Serializer.toJson(getHoverName(), registries));
        }
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id", Tag.TAG_STRING)) {
            return EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), Math.max(1, tag.getInt("count")));
        if (tag.contains("custom_data", Tag.TAG_COMPOUND)) {
            stack.setTag(tag.getCompound("custom_data"));
        }
        if (tag.contains("custom_name", Tag.TAG_STRING)) {
            stack.setHoverName(Component.Serializer.fromJson(tag.getString("custom_name"), registries));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** The older form of the use duration, which did not ask who uses the stack. */
    public int m_41779_() {
        return getUseDuration(null);
    }

    /** The item's finish-using step (eating, drinking); returns what is left of the stack. */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean isEnchantable() {
        return getItem().isEnchantable(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public boolean m_41763_() {
        return isDamageableItem();
    }

    public int m_41773_() {
        return getDamageValue();
    }

    public int m_41776_() {
        return getMaxDamage();
    }

    /** Takes up to the count off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
}
