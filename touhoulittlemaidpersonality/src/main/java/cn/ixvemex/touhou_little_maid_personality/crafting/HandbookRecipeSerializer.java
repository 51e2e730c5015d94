/*
 * Reads handbook recipes from JSON and moves them across the network. m_6178_ writes, and m_8005_
 * reads back in the same order, the ingredient count, each ingredient, then the book id and the
 * result item id as strings. Constructing an instance records it in INSTANCE, which HandbookRecipe
 * checks first when asked for its serializer.
 */
package cn.ixvemex.touhou_little_maid_personality.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class HandbookRecipeSerializer implements RecipeSerializer<HandbookRecipe> {
    /**
     * Limits the ingredient count read from a buffer; it is checked before the list is allocated.
     */
    private static final int MAX_INGREDIENTS = 64;
    /**
     * Holds the most recently constructed serializer and stays null until a constructor runs.
     */
    public static HandbookRecipeSerializer INSTANCE;

    public HandbookRecipeSerializer() {
        INSTANCE = this;
    }

    /**
     * Expects an ingredients array, with each element parsed as an Ingredient, a book string, and
     * a result string that falls back to DEFAULT_RESULT_ITEM. No count limit applies on this path,
     * unlike the buffer path.
     */
    @Override
    public HandbookRecipe m_6729_(ResourceLocation id, JsonObject json) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        JsonArray array = GsonHelper.m_13933_(json, "ingredients");
        for (int i = 0; i < array.size(); i++)
            ingredients.add(Ingredient.m_43917_(array.get(i)));
        String book = GsonHelper.m_13906_(json, "book");
        String result = GsonHelper.m_13851_(json, "result", HandbookRecipe.DEFAULT_RESULT_ITEM);
        return new HandbookRecipe(id, ingredients, book, result);
    }

    @Override
    public HandbookRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
        // A negative count, or one above 64, stops decoding with a DecoderException; for example
        // 65 is rejected, while 0 gives a recipe with no ingredients.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_INGREDIENTS)
            throw new DecoderException(
                    "handbook recipe ingredient count out of range: " + count);
        // The list is pre-filled with f_43901_ so that each index can then be set in place.
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(count, Ingredient.f_43901_);
        for (int i = 0; i < ingredients.size(); i++)
            ingredients.set(i, Ingredient.m_43940_(buf));
        // The strings come back in the order m_6178_ wrote them: book id first, then result item
        // id.
        String book = buf.m_130277_();
        String result = buf.m_130277_();
        return new HandbookRecipe(id, ingredients, book, result);
    }

    /**
     * Must mirror m_8005_ field for field. A recipe with more than 64 ingredients is still written
     * here, but the read side rejects it.
     */
    @Override
    public void m_6178_(FriendlyByteBuf buf, HandbookRecipe recipe) {
        buf.m_130130_(recipe.m_7527_().size());
        for (Ingredient ingredient : recipe.m_7527_())
            ingredient.m_43923_(buf);
        buf.m_130070_(recipe.getBookId());
        buf.m_130070_(recipe.getResultItemId());
    }
}
