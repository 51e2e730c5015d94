/*
 * Defines an item whose constructor applies m_41487_(1) to the given properties. Its tooltip adds
 * a gold line and a gray italic flavour line from translation keys. Its m_7626_ returns a gold
 * translated name unless m_41788_ on the stack is true.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class MaidProtectionItem extends Item
{
    public MaidProtectionItem(Item.Properties properties)
    {
        // m_41487_(1) is applied to the caller's properties before they reach super.
        super(properties.m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag)
    {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.maid_protection.tooltip")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.maid_protection.flavor")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public Component m_7626_(ItemStack stack)
    {
        // When m_41788_ is true, super's name is returned unstyled; otherwise the m_5524_ key is
        // translated and coloured gold.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }

        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.GOLD);
    }
}
