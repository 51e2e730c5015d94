// Stand-in for Minecraft's built-in registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE, null);
    public static final Registry<Attribute> f_256951_ = ATTRIBUTE;
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Potion> POTION = new Registry<>(Registries.POTION, null);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);
    /**
     * Structures sit in a built-in registry here, unlike Minecraft, where structures are
     * data-driven and come from registry access, and the built-in registries hold structure types
     * instead.
     */
    public static final Registry<net.minecraft.world.level.levelgen.structure.Structure> STRUCTURE = new Registry<>(Registries.STRUCTURE, null);
    public static final Registry<MobEffect> f_256974_ = MOB_EFFECT;
    public static final Registry<Item> f_257033_ = ITEM;
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(Registries.RECIPE_SERIALIZER, null);

    static {
        Items.AIR.hashCode();
        Blocks.AIR.hashCode();
    }

    private BuiltInRegistries() {
    }
}
