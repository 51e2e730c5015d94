// Stand-in for Minecraft's Crossbow item.
package net.minecraft.world.item;

/**
 * Cannot be charged or fired here.
 */
public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
