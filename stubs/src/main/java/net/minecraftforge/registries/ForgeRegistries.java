// Stand-in for Forge's registries; each hands on to the game's built-in registry.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = new IForgeRegistry<>(BuiltInRegistries.RECIPE_SERIALIZER);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new IForgeRegistry<>(BuiltInRegistries.MOB_EFFECT);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new IForgeRegistry<>(BuiltInRegistries.ENTITY_TYPE);

    private ForgeRegistries() {
    }

    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = new IForgeRegistry<>(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<net.minecraft.world.item.alchemy.Potion> POTIONS = new IForgeRegistry<>(BuiltInRegistries.POTION);

    /** The keys of Forge's registries. */
    public static final class Keys {
        public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.item.alchemy.Potion>> POTIONS =
                net.minecraft.core.registries.Registries.POTION;

        private Keys() {
        }
    }
}
