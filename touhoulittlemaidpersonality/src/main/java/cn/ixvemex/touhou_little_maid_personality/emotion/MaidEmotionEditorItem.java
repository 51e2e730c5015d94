/*
 * A single-stack item that shows a gold translated tooltip. When used on an entity that MaidCompat
 * recognises as a maid, it opens the emotion editor for the using player on the server side. Any
 * other entity gets PASS, so the normal interaction goes ahead.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class MaidEmotionEditorItem extends Item {
    public MaidEmotionEditorItem() {
        super(new Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.maid_emotion_editor.tooltip")
                .withStyle(ChatFormatting.GOLD));
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!MaidCompat.isMaid(target)) return InteractionResult.PASS;
        // The editor opens only from the server. sidedSuccess returns SUCCESS on the client and
        // CONSUME on the server, so each side reports the use as handled.
        if (!player.level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            MaidNetwork.openEditor(serverPlayer, target);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide());
    }
}
