/*
 * Makes a drinkable item. Use starts the drinking hold, and after 24 ticks the finish handler
 * applies the fox wine effect on the server, gives a non-creative player an empty bottle and
 * shrinks the stack.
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

/**
 * ✿ 狐仙酿 / FoxWineItem ✿
 *
 * <p>右键饮用（1.2s）→ 获得 3600 tick 的狐仙酿效果 → 消耗一瓶；非创造模式返还玻璃瓶。
 */
public final class FoxWineItem extends Item {

    public FoxWineItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Two lines: the tooltip key first, then the flavor key in gray.
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.fox_wine.tooltip"));
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.fox_wine.flavor")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Use only starts the hold; nothing is applied until the full use time runs out.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 24; // 1.2s
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The effect and the bottle are handled on the server only, while the stack shrink below
        // runs on both sides.
        if (!level.m_5776_()) {
            // Apply 3600 ticks (3 minutes) of fox_wine_effect.
            entity.m_7292_(new MobEffectInstance(FoxWineFeature.FOX_WINE.get(), 3600));
            // 非创造模式返还玻璃瓶，背包满则丢出。
            if (entity instanceof Player p && !p.m_150110_().f_35937_) {
                ItemStack empty = new ItemStack(Items.f_42590_);
                if (!p.m_150109_().m_36054_(empty)) {
                    p.m_36176_(empty, false);
                }
            }
        }
        // The shrunk stack is returned as the held item and the bottle goes through the inventory
        // separately, so drinking the last wine leaves an empty hand.
        stack.m_41774_(1);
        return stack;
    }
}
