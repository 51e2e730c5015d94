/*
 * Defines a wand item whose handler methods report a fixed charge value of CHARGE_TICKS and a
 * spear animation. When m_5922_ runs on a level where m_5776_() is false for a ServerPlayer, it
 * calls BetaCapsuleWandFeature.activate for that player and then applies m_41622_ with 1 to the
 * stack. A gold, translated tooltip line is added for every stack.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.BetaCapsuleWandFeature;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Charged item that activates the beta capsule wand feature when use finishes.
 */
public final class BetaCapsuleWandItem extends Item {
    /**
     * m_8105_ returns this value for every stack, so changing it changes that result everywhere
     * the item is used.
     */
    public static final int CHARGE_TICKS = 40;

    public BetaCapsuleWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The same hand is then passed to m_21120_, so the holder wraps the stack held in the hand
        // this call acted on.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return CHARGE_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Both activation and m_41622_ run only when m_5776_() is false and the entity is a
        // ServerPlayer, so other living entities get the stack back with no effect.
        if (!level.m_5776_() && entity instanceof ServerPlayer player) {
            BetaCapsuleWandFeature.activate(player);
            // The callback runs m_21190_ on its argument with the hand that player.m_7655_()
            // returns.
            stack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
        }
        // Every branch returns the same stack instance it received.
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The line ignores stack, level and flag and always uses one translation key styled gold.
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.beta_capsule_wand.tooltip")
                .m_130940_(ChatFormatting.GOLD));
    }
}
