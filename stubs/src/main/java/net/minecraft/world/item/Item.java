// Stand-in for Minecraft's item. Overridable hooks exist under the readable (1.21) name, which the host calls,
// and under the obfuscated (1.20) name that older item classes override; the readable one hands on to the other.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item implements ItemLike {
    private final Properties properties;
    private String descriptionId;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxStackSize() {
        return properties.maxStackSize;
    }

    public FoodProperties getFoodProperties() {
        return properties.food;
    }

    /** The components a new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponents() {
        Map<DataComponentType<?>, Object> defaults = new HashMap<>(properties.components);
        if (properties.food != null) {
            defaults.put(DataComponents.FOOD, properties.food);
        }
        if (properties.maxDamage > 0) {
            defaults.put(DataComponents.MAX_DAMAGE, properties.maxDamage);
            defaults.put(DataComponents.DAMAGE, 0);
        }
        return defaults;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String m_5524_() {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return m_7626_(stack);
    }

    public Component m_7626_(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return m_7203_(level, player, hand);
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (properties.food != null && player.canEat(properties.food.canAlwaysEat())) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return m_8105_(stack);
    }

    public int m_8105_(ItemStack stack) {
        return properties.food != null ? (int) (properties.food.eatSeconds() * 20.0F) : 0;
    }

    /** The holder hit the target with this item. */
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return m_7579_(stack, target, attacker);
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    /** The item used on a block. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public net.minecraft.world.InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                                       InteractionHand hand) {
        return m_6880_(stack, player, target, hand);
    }

    public net.minecraft.world.InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                                          InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** The user let go before the use finished. */
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        m_5551_(stack, level, entity, timeLeft);
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return m_5922_(stack, level, entity);
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return properties.food != null ? entity.eat(level, stack) : stack;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        m_7373_(stack, context.level(), tooltip, flag);
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public net.minecraft.world.item.UseAnim getUseAnimation(ItemStack stack) {
        return m_6164_(stack);
    }

    public net.minecraft.world.item.UseAnim m_6164_(ItemStack stack) {
        return properties.food != null ? net.minecraft.world.item.UseAnim.EAT : net.minecraft.world.item.UseAnim.NONE;
    }

    /** Each tick while the stack is in an entity's inventory. */
    public void inventoryTick(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slotId, boolean isSelected) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE,
                !stack.getEnchantments().isEmpty());
    }

    public boolean supportsEnchantment(ItemStack stack, net.minecraft.core.Holder<Enchantment> enchantment) {
        return isEnchantable(stack);
    }

    public boolean isEnchantable(ItemStack stack) {
        return m_8120_(stack);
    }

    /**
     * Only the stack size decides here; Minecraft also requires the item to take damage, so a
     * stack-of-one item without durability is enchantable here but not there.
     */
    public boolean m_8120_(ItemStack stack) {
        return getMaxStackSize() == 1;
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return isEnchantable(stack);
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** What tooltips are built with: the level they are shown in, if any. */
    public interface TooltipContext {

        Level level();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties food;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            // The rarity is ignored, so it never reaches the item or its stacks, unlike Minecraft,
            // which stores it.
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            return rarity(rarity);
        }

        public Properties fireResistant() {
            // Ignored here, so no item resists fire or lava, unlike Minecraft's fire-resistant
            // items.
            return this;
        }

        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41487_(int size) {
            return stacksTo(size);
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
