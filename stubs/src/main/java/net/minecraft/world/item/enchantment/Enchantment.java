// Stand-in for Minecraft's enchantment: its maximum level (no enchanting logic runs here).
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
