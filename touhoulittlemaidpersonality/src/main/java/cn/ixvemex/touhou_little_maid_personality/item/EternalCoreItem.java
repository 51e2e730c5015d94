/*
 * Defines an item with a fixed grey italic tooltip line, and a light-purple name whenever m_41788_
 * is false for the stack.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 永恒核心：带灰色斜体提示文本，未改名时显示淡紫色名字。
 */
public class EternalCoreItem extends Item {

    public EternalCoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // m_130944_ is given both formats, so this single line is grey and italic together. The
        // stack, level and flag are unused.
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.eternal_core.tooltip")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A true result defers to the superclass name unchanged, and only the other branch applies
        // the light-purple colour.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }
        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.LIGHT_PURPLE);
    }
}
