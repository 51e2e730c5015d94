/*
 * Lets the owner use a gift item on their maid, with a cooldown that each maid keeps in its own
 * persistent data under LAST_GIFT_AT. A gift is refused early if m_5776_ is true, if the target is
 * not a maid, or if the player is not the owner. A gift that is accepted stores the current time,
 * applies stat deltas through MaidStatsStore, notifies EternalVow, plays a sound, messages the
 * player and uses up one item.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.identity.MaidIdentity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class GiftItem extends Item {
    /**
     * Counted in the same units as m_46467_: a gift is refused while fewer than this many have
     * passed since the maid's last gift.
     */
    private static final long GIFT_COOLDOWN = 12_000L;
    private static final String LAST_GIFT_AT = "TulpGiftGivenAt";

    public GiftItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.PASS;
        }
        if (!TouhouLittleMaidPersonality.isMaid(target)) {
            return InteractionResult.PASS;
        }
        if (!MaidIdentity.isOwner(target, player)) {
            player.m_5661_(Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.not_owner"), true);
            return InteractionResult.PASS;
        }
        Level level = player.m_9236_();
        long now = level.m_46467_();
        long lastGiftAt = target.getPersistentData().m_128454_(LAST_GIFT_AT);
        // A stored value of 0 or less skips the check. Example: last gift at 5000 and now 15000
        // gives a gap of 10000, which is under 12000, so FAIL is returned; at now 17000 the gap
        // reaches 12000 and the gift goes through.
        if (lastGiftAt > 0 && now - lastGiftAt < GIFT_COOLDOWN) {
            player.m_5661_(Component.m_237115_("message.touhou_little_maid_personality.gift_cooldown"), true);
            return InteractionResult.FAIL;
        }
        // The time is stored on the maid, not the player, so the cooldown belongs to the maid. It
        // is written before any of the effects below run.
        target.getPersistentData().m_128356_(LAST_GIFT_AT, now);
        MaidStatsStore.change(target, 3, 5, -3, 3, 2);
        EternalVow.recordGiftGiven(target);
        EternalVow.reduceOwnerHurtCountByGift(target);
        target.m_5496_(SoundEvents.f_11871_, 1.0F, 1.2F);
        player.m_5661_(Component.m_237115_("message.touhou_little_maid_personality.gift_received"), true);
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // The m_5776_ case already returned at the top, so this argument is false here.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.add(Component.m_237115_("item.touhou_little_maid_personality.gift.tooltip"));
    }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        // A stack with m_41788_ set keeps the inherited name; any other stack shows the m_5524_
        // key in AQUA.
        if (stack.m_41788_()) {
            return super.m_7626_(stack);
        }

        return net.minecraft.network.chat.Component.m_237115_(this.m_5524_()).m_130940_(net.minecraft.ChatFormatting.AQUA);
    }
}
