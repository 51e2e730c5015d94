/*
 * Makes fox wine a drinkable item: using it starts a DRINK use lasting 24, and finishing that use
 * applies the FoxWineFeature effect where m_5776_ is false and hands back an Items.f_42590_ stack.
 * The tooltip adds a description line and a gray flavor line.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.foxwine.FoxWineFeature;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class FoxWineItem extends Item {
    public FoxWineItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.add(Component.m_237115_("item.touhou_little_maid_personality.fox_wine.tooltip"));
        tooltipComponents.add(Component.m_237115_("item.touhou_little_maid_personality.fox_wine.flavor").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // This only begins the use; the effect comes later in m_5922_, once the use length given
        // by m_8105_ has run out.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 24;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.m_5776_()) {
            // The duration of 3_600 is in effect ticks, which is three minutes at the standard 20
            // ticks per second.
            entity.m_7292_(new MobEffectInstance(FoxWineFeature.FOX_WINE.get(), 3_600));
            if (entity instanceof Player player && !player.m_150110_().f_35937_) {
                ItemStack returnItem = new ItemStack(Items.f_42590_);
                // If m_36054_ returns false, the returned item is passed to m_36176_ instead.
                if (!player.m_150109_().m_36054_(returnItem)) {
                    player.m_36176_(returnItem, false);
                }
            }
        }
        // This runs on both sides and for any entity, unlike the effect and the returned item,
        // which are applied only where m_5776_ is false.
        stack.m_41774_(1);
        return stack;
    }
}
