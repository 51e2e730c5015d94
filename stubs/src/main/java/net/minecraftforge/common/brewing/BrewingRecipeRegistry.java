// Stand-in for Forge's brewing recipe registry: the mods' brewing recipes, in the order they are added, and the
// lookup a brewing stand makes in them.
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

    /** What a brewing stand brews the bottle and ingredient into: the first recipe's output, else empty. */
    public static ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        // Any input count passes. Forge gives empty unless the input count is exactly 1.
        if (input.isEmpty() || ingredient.isEmpty()) {
            return ItemStack.EMPTY;
        }
        for (IBrewingRecipe recipe : RECIPES) {
            ItemStack output = recipe.getOutput(input, ingredient);
            if (!output.isEmpty()) {
                return output;
            }
        }
        return ItemStack.EMPTY;
    }
}
