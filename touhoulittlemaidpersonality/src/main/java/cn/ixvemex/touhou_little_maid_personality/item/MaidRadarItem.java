/*
 * Defines an item that records the player who uses it. When level.m_5776_() is false, m_7203_
 * writes the player's UUID string under RadarOwner on the held stack, sends a translated
 * team-created message, and returns m_19090_. Otherwise it returns m_19098_ without changing the
 * stack. The tooltip adds one translated line, and m_7626_ styles the name gold in the same way as
 * the protection item.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MaidRadarItem extends Item
{
    public MaidRadarItem(Item.Properties properties)
    {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag)
    {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.maid_radar.tooltip"));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_()) {
            // Each use overwrites RadarOwner, so the most recent player to use this stack is the
            // one stored, as the string form of the UUID.
            stack.m_41784_().m_128359_("RadarOwner", player.m_20148_().toString());
            player.m_5661_(Component.m_237115_("message.touhou_little_maid_personality.maid_radar.team_created"), false);
            return InteractionResultHolder.m_19090_(stack);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack)
    {
        // When m_41788_ is true, super's name is kept; otherwise the m_5524_ key is translated and
        // coloured gold.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }

        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.GOLD);
    }
}
