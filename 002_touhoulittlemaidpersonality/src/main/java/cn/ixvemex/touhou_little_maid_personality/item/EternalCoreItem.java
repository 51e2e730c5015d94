/*
 * Defines an item whose only behavior is one gray italic tooltip line from a fixed translation
 * key, added without reading the stack, level or flag.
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
 * ✿ 永恒核心 [Eternal Core] ✿
 * <hr>
 * <p>只带一行灰色斜体说明提示的物品。
 * <hr>
 */
public class EternalCoreItem extends Item {

    public EternalCoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.m_237115_(
            "item.touhou_little_maid_personality.eternal_core.tooltip")
            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
