// Stand-in for Minecraft's enchantment helpers over a stack's enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        // Always uses the enchantments component, unlike Minecraft, which uses stored enchantments
        // on an enchanted book.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getEnchantments());
        change.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        stack.set(DataComponents.ENCHANTMENTS, result);
        return result;
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return getItemEnchantmentLevel(Enchantments.REGISTRY.wrapAsHolder(enchantment), stack);
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        stack.getEnchantments().entrySet().forEach(e -> out.put(e.getKey().value(), e.getValue()));
        return out;
    }
}
