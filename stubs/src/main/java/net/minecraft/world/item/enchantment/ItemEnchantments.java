// Stand-in for Minecraft's enchantments on a stack: enchantment holders and their levels.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        return levels.entrySet();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                levels.remove(enchantment);
            } else {
                // Any positive level is kept as given, unlike Minecraft, which caps it at 255.
                levels.put(enchantment, level);
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getOrDefault(enchantment, 0);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(levels);
        }
    }
}
