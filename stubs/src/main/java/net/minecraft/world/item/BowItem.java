// Stand-in for Minecraft's bow: drawn while used, shoots an arrow when let go.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Letting go fires nothing here, unlike Minecraft's bow.
 */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    /** Lets a bow change the arrow it shoots. */
    public net.minecraft.world.entity.projectile.AbstractArrow customArrow(net.minecraft.world.entity.projectile.AbstractArrow arrow,
                                                                           ItemStack stack, ItemStack ammo) {
        return arrow;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.getItemInHand(hand);
        // Creative players need arrows here too.
        if (player.getProjectile(bow).isEmpty()) {
            return InteractionResultHolder.fail(bow);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(bow);
    }

    /** Lets a bow change the arrow it shoots (the older one-argument form). */
    public net.minecraft.world.entity.projectile.AbstractArrow customArrow(net.minecraft.world.entity.projectile.AbstractArrow arrow) {
        return arrow;
    }
}
