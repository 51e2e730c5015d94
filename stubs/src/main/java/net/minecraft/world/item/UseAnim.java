// Stand-in for Minecraft's item use animation.
package net.minecraft.world.item;

public enum UseAnim {
    /**
     * Lacks BLOCK, CROSSBOW, TOOT_HORN and BRUSH, unlike Minecraft.
     */
    NONE, EAT, DRINK, BOW, SPEAR, SPYGLASS
}
