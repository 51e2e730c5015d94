/*
 * Declares a single-stack item whose tooltip has a gold description line followed by a gray italic
 * flavor line, both from translation keys.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class MaidProtectionItem extends Item {
	public MaidProtectionItem(Properties properties) {
		// Whatever stack size the caller's properties set, it is overridden to 1 here.
		super(properties.stacksTo(1));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("item.touhou_little_maid_personality.maid_protection.tooltip")
				.withStyle(ChatFormatting.GOLD));
		tooltip.add(Component.translatable("item.touhou_little_maid_personality.maid_protection.flavor")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}
}
