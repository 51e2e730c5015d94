// Stand-in for Minecraft's recipe book tabs.
package net.minecraft.client;

public enum RecipeBookCategories {
    /**
     * Only this tab exists here; the game has a tab for each book.
     */
    CRAFTING_SEARCH
}
