// Stand-in for Minecraft's Trident item.
package net.minecraft.world.item;

/**
 * Cannot be thrown here, unlike Minecraft's trident.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
