// Stand-in for Minecraft's enchantment (no enchanting logic runs here).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
