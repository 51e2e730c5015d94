/*
 * Defines an item that answers false to all three enchanting checks it overrides. It also appends
 * a gold tooltip line, and it shows a gold name whenever m_41788_ is false for the stack.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

/**
 * 情感之花：不可附魔（附魔台与附魔书均无效），显示金色名字。
 */
public class EmotionFlowerItem extends Item {

    public EmotionFlowerItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns false whatever stack is passed in.
     */
    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    /**
     * Rejects the table for every stack and every enchantment, since neither argument is looked
     * at.
     */
    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    /**
     * Adds one fixed translatable line coloured gold. The stack, level and flag arguments are
     * ignored.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.emotion_flower.tooltip")
                .m_130940_(ChatFormatting.GOLD));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // When m_41788_ is true, the superclass name is returned without this method styling it.
        // Otherwise the key from m_5524_ is turned into a new component and coloured gold.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }
        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.GOLD);
    }
}
