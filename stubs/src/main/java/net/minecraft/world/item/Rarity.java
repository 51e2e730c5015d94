// Stand-in for Minecraft's item rarity.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    /**
     * Lacks UNCOMMON and drops the color, unlike Minecraft.
     */
    COMMON(ChatFormatting.WHITE), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    Rarity(ChatFormatting color) {
    }
}
