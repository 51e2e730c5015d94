// Stand-in for Forge's brewing recipe: which bottle and ingredient it takes, and what it brews them into.
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

public interface IBrewingRecipe {
    boolean isInput(ItemStack input);

    boolean isIngredient(ItemStack ingredient);

    /** The brewed stack, or an empty stack when the pair does not fit this recipe. */
    ItemStack getOutput(ItemStack input, ItemStack ingredient);
}
