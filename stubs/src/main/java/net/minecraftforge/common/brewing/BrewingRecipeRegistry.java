// Stand-in for Forge's brewing recipe registry: the mods' brewing recipes, which the brewing stand asks in order.
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BrewingRecipeRegistry {
    private static final List<IBrewingRecipe> RECIPES = new CopyOnWriteArrayList<>();

    private BrewingRecipeRegistry() {
    }

    public static boolean addRecipe(IBrewingRecipe recipe) {
        return RECIPES.add(recipe);
    }

    /** What the brewing stand makes of the bottle and ingredient: the first fitting recipe's output, or empty. */
    public static ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        for (IBrewingRecipe recipe : RECIPES) {
            if (recipe.isInput(input) && recipe.isIngredient(ingredient)) {
                ItemStack output = recipe.getOutput(input, ingredient);
                if (!output.isEmpty()) {
                    return output;
                }
            }
        }
        return ItemStack.EMPTY;
    }
}
