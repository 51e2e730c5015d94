// Stand-in for Minecraft's Axe item.
package net.minecraft.world.item;

/**
 * Strips no logs here.
 */
public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
