// Stand-in for Minecraft's arrow item: whether shooting it uses it up.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }

    /** Whether shooting it uses none up: only in creative here. */
    public boolean isInfinite(ItemStack ammo, ItemStack bow, Player player) {
        // Infinity is ignored here.
        return player.isCreative();
    }
}
