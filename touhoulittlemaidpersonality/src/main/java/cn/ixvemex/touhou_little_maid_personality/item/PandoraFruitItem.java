/*
 * Rerolls a maid's personality when the item is used on an entity. m_6880_ passes on non-maids and
 * refuses maids whose personality data holds id 1, sending a status message. Otherwise, when
 * m_5776_() on the player's level is false, it calls PersonalityLogic.rerollPersonality and syncs
 * the result to tracking clients. It then consumes one fruit unless the player's f_35937_ ability
 * flag is set, and reports the new personality.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 女仆性格重置果实。
 * <p>
 * 对目标女仆使用，随机重置其性格。
 * <p>
 * 拥有病娇性格（id 1）的女仆无法使用。
 */
public final class PandoraFruitItem extends Item {

    public PandoraFruitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!TouhouLittleMaidPersonality.isMaid(target)) {
            return InteractionResult.PASS;
        }
        // A target without the capability counts as not yandere, so it can be rerolled.
        boolean yandere = PersonalityCapabilities.of(target)
                .map(pd -> PersonalityLogic.hasPersonality(pd, 1))
                .orElse(false);
        if (yandere) {
            if (!player.m_9236_().m_5776_()) {
                player.m_5661_(
                        Component.m_237115_("touhou_little_maid_personality.message.yandere_cannot_use_fruit"),
                        true);
            }
            // Nothing is consumed on this path; only the message is sent, and only when m_5776_()
            // is false.
            return InteractionResult.m_19078_(player.m_9236_().m_5776_());
        }
        if (!player.m_9236_().m_5776_()) {
            RandomSource rng = player.m_9236_().m_213780_();
            PersonalityLogic.rerollPersonality(target, rng);
            // The sync follows the reroll so tracking clients get the new value, and the message
            // below reads the personality after the change.
            TouhouLittleMaidPersonality.syncToTracking(target);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            player.m_5661_(
                    Component.m_237110_("touhou_little_maid_personality.message.fruit_applied",
                            PersonalityLogic.personalityComponent(target)),
                    true);
        }
        return InteractionResult.m_19078_(player.m_9236_().m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.pandora_fruit.tooltip"));
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.pandora_fruit.warning"));
    }
}
