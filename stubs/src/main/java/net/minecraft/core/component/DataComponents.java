// Stand-in for Minecraft's vanilla item data components (only those the mod names).
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("minecraft:enchantment_glint_override");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("minecraft:potion_contents");
    /**
     * Typed as Object here, so reads need a cast; in Minecraft this component holds
     * SuspiciousStewEffects.
     */
    public static final DataComponentType<Object> SUSPICIOUS_STEW_EFFECTS = new DataComponentType<>("minecraft:suspicious_stew_effects");
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("minecraft:attribute_modifiers");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage");
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage");
    public static final DataComponentType<net.minecraft.world.item.component.Unbreakable> UNBREAKABLE =
            new DataComponentType<>("minecraft:unbreakable");

    private DataComponents() {
    }

    public static final DataComponentType<Integer> MAP_ID = new DataComponentType<>("minecraft:map_id");
    public static final DataComponentType<net.minecraft.world.item.component.MapDecorations> MAP_DECORATIONS =
            new DataComponentType<>("minecraft:map_decorations");
}
