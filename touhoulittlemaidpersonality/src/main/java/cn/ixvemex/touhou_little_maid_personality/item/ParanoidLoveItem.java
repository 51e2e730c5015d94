/*
 * An item whose only behaviour is its tooltip. A grey line appears only when CuriosCompat reports
 * Curios as loaded, and a gold effect line is added after it in every case. Its properties get
 * m_41487_(1) before reaching the parent constructor.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ParanoidLoveItem extends Item {

	public ParanoidLoveItem(Properties properties) {
		super(properties.m_41487_(1));
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		if (CuriosCompat.isCuriosLoaded()) {
			tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.paranoid_love.tooltip").m_130940_(ChatFormatting.GRAY));
		}
		tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.paranoid_love.effect").m_130940_(ChatFormatting.GOLD));
	}
}
