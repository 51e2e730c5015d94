// Stand-in for Minecraft's tooltip detail flag.
package net.minecraft.world.item;

/**
 * Has no isAdvanced or isCreative, unlike Minecraft.
 */
public interface TooltipFlag {
}
