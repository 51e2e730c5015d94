// Stand-in for Minecraft's 1.20 potion helpers, over the same potion component as 1.21 callers use.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private PotionUtils() {
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.wrapAsHolder(potion)));
        return stack;
    }

    /** The stack's potion, or null when it holds none. */
    public static Potion m_43579_(ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // Null when none, unlike Minecraft, which gives Potions.EMPTY.
        return contents == null ? null : contents.potion().map(h -> h.value()).orElse(null);
    }
}
