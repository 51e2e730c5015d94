/*
 * Opens the personality editor when a maid's owner uses the item on it. m_6880_ passes on
 * non-maids. When MaidCompat.isOwner fails, it shows a not-owner message and passes. Otherwise it
 * asks PersonalityEditorPackets to open the GUI for that target, which needs a ServerPlayer.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.PersonalityEditorPackets;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 女仆性格编辑器。
 * <p>
 * 对自己拥有的女仆右键，打开性格编辑界面；非主人使用时给出提示。
 */
public final class PersonalityEditorItem extends Item {

	public PersonalityEditorItem(Properties properties) {
		super(properties.m_41487_(1));
	}

	@Override
	public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		if (!TouhouLittleMaidPersonality.isMaid(target)) {
			return InteractionResult.PASS;
		}
		if (!MaidCompat.isOwner(target, player)) {
			if (!player.m_9236_().m_5776_()) {
				player.m_5661_(
						Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.not_owner"), true);
			}
			return InteractionResult.PASS;
		}
		// Only a ServerPlayer can be handed to openGui, so on the other side nothing is sent and
		// only the result is returned.
		if (!player.m_9236_().m_5776_() && player instanceof ServerPlayer serverPlayer) {
			PersonalityEditorPackets.openGui(serverPlayer, target);
		}
		return InteractionResult.m_19078_(player.m_9236_().m_5776_());
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.personality_editor.tooltip"));
	}
}
