/*
 * Lets a player open the stat editor for a maid by using this item on it. On any entity that
 * MaidCompat does not accept as a maid it passes.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MaidEmotionEditorItem extends Item {
    public MaidEmotionEditorItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!MaidCompat.isMaid(target)) return InteractionResult.PASS;
        // Only the server side sends the open-editor packet to that player's client. The client
        // side skips it and only reports the interaction result.
        if (!player.m_9236_().m_5776_() && player instanceof ServerPlayer serverPlayer) {
            MaidNetwork.openEditor(serverPlayer, target);
        }
        // The success variant depends on whether the level is client-side, so both sides treat the
        // use as handled.
        return InteractionResult.m_19078_(player.m_9236_().m_5776_());
    }
}
