// Stand-in for Forge's brewing recipe registry: the mods' brewing recipes, in the order they are added.
package net.minecraftforge.common.brewing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BrewingRecipeRegistry {
    private static final List<IBrewingRecipe> RECIPES = new CopyOnWriteArrayList<>();

    private BrewingRecipeRegistry() {
    }

    public static boolean addRecipe(IBrewingRecipe recipe) {
        return RECIPES.add(recipe);
    }
}
