/*
 * Registers, on the mod event bus, a recipe-book category finder that places every recipe of
 * HandbookRecipe.TYPE in the crafting search category, whatever the recipe's contents.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.crafting.HandbookRecipe;

import net.minecraft.client.RecipeBookCategories;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterRecipeBookCategoriesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientRecipeBookCategory {
    private ClientRecipeBookCategory() {
    }

    @SubscribeEvent
    public static void onRegisterRecipeBookCategories(RegisterRecipeBookCategoriesEvent event) {
        event.registerRecipeCategoryFinder(HandbookRecipe.TYPE, recipe -> RecipeBookCategories.CRAFTING_SEARCH);
    }

}
