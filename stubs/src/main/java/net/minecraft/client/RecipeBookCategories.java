// Stand-in for Minecraft's recipe book tabs.
package net.minecraft.client;

public enum RecipeBookCategories {
    CRAFTING_SEARCH, CRAFTING_BUILDING_BLOCKS, CRAFTING_REDSTONE, CRAFTING_EQUIPMENT, CRAFTING_MISC, UNKNOWN
}
