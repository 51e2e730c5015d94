// Stand-in for Forge's recipe book category registration: keeps the finder for each recipe type.
package net.minecraftforge.client.event;

import net.minecraft.client.RecipeBookCategories;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.eventbus.api.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class RegisterRecipeBookCategoriesEvent extends Event {
    private final Map<RecipeType<?>, Function<Recipe<?>, RecipeBookCategories>> finders = new HashMap<>();

    public void registerRecipeCategoryFinder(RecipeType<?> type, Function<Recipe<?>, RecipeBookCategories> finder) {
        finders.put(type, finder);
    }
}
