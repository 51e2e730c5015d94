/*
 * Defines a shapeless crafting recipe whose output stack is built once, in the constructor, from a
 * book id and a result item id. handbookStack looks up the guide book item in the Forge item
 * registry. When the result is that item, it writes the book id into a fresh tag; for any other
 * result it returns a plain stack. The container check takes one ingredient for each non-empty
 * slot, and HandbookRecipeSerializer rebuilds instances from getBookId and getResultItemId.
 */
package cn.ixvemex.touhou_little_maid_personality.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Shapeless recipe whose output is a Patchouli guide book preset to one book id, or another configured item. */
public class HandbookRecipe implements Recipe<Container> {
    /**
     * Tag key under which the book id is stored; it is written only when the result is the guide
     * book item.
     */
    public static final String TAG_BOOK = "patchouli:book";
    public static final String DEFAULT_RESULT_ITEM = "patchouli:guide_book";
    /**
     * Shared by every instance through m_6671_, under the id
     * touhou_little_maid_personality:handbook_craft.
     */
    public static final RecipeType<HandbookRecipe> TYPE = RecipeType.simple(
            new ResourceLocation("touhou_little_maid_personality", "handbook_craft"));

    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final String bookId;
    private final String resultItemId;
    /**
     * When either registry lookup in handbookStack gives null this is the f_41583_ stack, and
     * m_5818_ then rejects every container.
     */
    private final ItemStack result;

    public HandbookRecipe(ResourceLocation id, NonNullList<Ingredient> ingredients, String bookId,
            String resultItemId) {
        this.id = id;
        this.ingredients = ingredients;
        this.bookId = bookId;
        this.resultItemId = resultItemId;
        this.result = handbookStack(bookId, resultItemId);
    }

    public static ItemStack handbookStack(String bookId) {
        return handbookStack(bookId, DEFAULT_RESULT_ITEM);
    }

    /**
     * The guide book lookup must succeed even when another result item is configured, or f_41583_
     * is returned. Example: resultItemId "minecraft:book" gives a plain book with no tag, while
     * DEFAULT_RESULT_ITEM gives a guide book tagged with bookId.
     */
    public static ItemStack handbookStack(String bookId, String resultItemId) {
        Item guideBook = ForgeRegistries.ITEMS.getValue(new ResourceLocation(DEFAULT_RESULT_ITEM));
        if (guideBook == null)
            return ItemStack.f_41583_;

        Item item = DEFAULT_RESULT_ITEM.equals(resultItemId)
                ? guideBook
                : ForgeRegistries.ITEMS.getValue(new ResourceLocation(resultItemId));
        if (item == null)
            return ItemStack.f_41583_;

        // For any item other than the guide book, bookId has no effect on the output.
        if (item != guideBook)
            return new ItemStack(item);

        ItemStack stack = new ItemStack(item);
        // The stack gets a new tag holding only the book entry.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(TAG_BOOK, bookId);
        stack.m_41751_(tag);
        return stack;
    }

    /**
     * Each non-empty slot must use up one distinct ingredient from a working list, taking the
     * first ingredient in list order that accepts it. Any ingredients left over must all pass
     * m_43947_. Example: with [paper, leather], slots holding paper and leather match; a third
     * stack finds nothing left and fails; paper alone leaves leather, which fails the final check.
     */
    @Override
    public boolean m_5818_(Container container, Level level) {
        if (result.m_41619_())
            return false;
        // The working copy is needed because removals must not touch the recipe's own list.
        NonNullList<Ingredient> remaining = NonNullList.m_122779_();
        remaining.addAll(ingredients);
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_())
                continue;
            boolean found = false;
            var iterator = remaining.iterator();
            while (iterator.hasNext()) {
                Ingredient ingredient = iterator.next();
                if (ingredient.test(stack)) {
                    iterator.remove();
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return remaining.stream().allMatch(Ingredient::m_43947_);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    /**
     * Only the slot count matters, so three ingredients fit a 2x2 grid (4 slots) but not a 1x2
     * grid (2 slots).
     */
    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }

    /**
     * Unlike m_5874_, this returns the shared result field itself.
     */
    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }

    /**
     * Returns the live list used for matching; the serializer writes it out in this order.
     */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    /**
     * Uses the instance recorded by the HandbookRecipeSerializer constructor and falls back to the
     * registry entry touhou_little_maid_personality:handbook while no instance exists.
     */
    @Override
    public RecipeSerializer<?> m_7707_() {
        RecipeSerializer<?> s = HandbookRecipeSerializer.INSTANCE;
        if (s == null) {
            s = ForgeRegistries.RECIPE_SERIALIZERS.getValue(
                    new ResourceLocation("touhou_little_maid_personality", "handbook"));
        }
        return s;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return TYPE;
    }

    /**
     * Read by the serializer when it writes the recipe to a network buffer.
     */
    public String getBookId() {
        return bookId;
    }

    public String getResultItemId() {
        return resultItemId;
    }
}
