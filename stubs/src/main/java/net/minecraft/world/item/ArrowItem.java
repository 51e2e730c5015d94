// Stand-in for Minecraft's arrow item: makes the arrow a bow shoots.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }

    /** Whether shooting it uses none up: only in creative here. */
    public boolean isInfinite(ItemStack ammo, ItemStack bow, Player player) {
        return player.isCreative();
    }
}
