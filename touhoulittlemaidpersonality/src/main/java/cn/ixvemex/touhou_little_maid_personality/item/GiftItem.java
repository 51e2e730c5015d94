/*
 * Handles using the gift item on a living entity. On the server only, and only when the target is
 * a maid owned by the player, it applies a per-maid cooldown kept in the maid's persistent data.
 * It then adjusts the maid's stats, records the gift, plays a sound, tells the player and uses up
 * one item. Non-maids and non-owners get PASS, and a cooldown hit gets FAIL.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidCompat;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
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

/**
 * One gift per maid every 12000 ticks. Changes the maid's stats and records the
 * gift, then consumes the item (unless in creative mode).
 */
public final class GiftItem extends Item {
    /**
     * Cooldown in game ticks, compared against the level's game time.
     */
    private static final long GIFT_COOLDOWN = 12000L;
    /**
     * Key in the target's persistent data holding the game time of the last accepted gift.
     */
    private static final String LAST_GIFT_AT = "TulpGiftGivenAt";

    public GiftItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Client calls return PASS, so everything below runs only on the server.
        if (player.level().isClientSide()) return InteractionResult.PASS;
        if (!TouhouLittleMaidPersonality.isMaid(target)) return InteractionResult.PASS;
        if (!MaidCompat.isOwner(target, player)) {
            player.displayClientMessage(
                    Component.translatable("message.touhou_little_maid_personality.eternal_vow.not_owner"),
                    true);
            return InteractionResult.PASS;
        }
        Level level = player.level();
        long now = level.getGameTime();
        CompoundTag tag = target.getPersistentData();
        long last = TlmpTags.getLong(tag, LAST_GIFT_AT);
        // A stored time of zero or less skips the check, so a maid's first gift always passes. For
        // example, with last at 1000 and now at 12500, the gap of 11500 is under 12000, so the
        // gift is rejected; at 13000 it is accepted.
        if (last > 0 && now - last < GIFT_COOLDOWN) {
            player.displayClientMessage(
                    Component.translatable("message.touhou_little_maid_personality.gift_cooldown"),
                    true);
            return InteractionResult.FAIL;
        }
        // Stamps the new time before the stats and vow updates.
        TlmpTags.putLong(tag, LAST_GIFT_AT, now);
        MaidStatsStore.change(target, 3, 5, -3, 3, 2);
        EternalVow.recordGiftGiven(target);
        target.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.2F);
        player.displayClientMessage(
                Component.translatable("message.touhou_little_maid_personality.gift_received"),
                true);
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Only the server reaches this line, so the server-side success result is returned.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.gift.tooltip"));
    }
}
