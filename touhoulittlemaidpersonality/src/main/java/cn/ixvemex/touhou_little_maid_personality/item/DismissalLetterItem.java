/*
 * Item used on a maid to end the player's ownership after a run of confirming clicks. Each
 * server-side click by the owner advances a stage counter kept in the maid's persistent data,
 * together with the game time of that click. Once the counter reaches the personality's required
 * count, the next click carries out the dismissal and resets both keys. A normal maid drops her
 * inventory, baubles and worn equipment, loses her tame state and is removed; a yandere maid only
 * loses her owner. Maids bound by the eternal vow are refused, and the letter is still consumed.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 解雇信 —— 解除与自家女仆的主仆关系。
 *
 * <ul>
 *   <li>普通：右键一次给出确认提示，再次右键执行：背包物品全部掉落，女仆离开。</li>
 *   <li>病娇：需确认三次，第四次执行；只清除主人，不掉落物品。</li>
 *   <li>超过 {@link #CONFIRM_WINDOW} tick 未继续，确认进度清零。</li>
 *   <li>永恒誓约绑定中的女仆不可被解雇（拦截，信仍被消耗）。</li>
 * </ul>
 * 确认进度存在女仆的 PersistentData 里；成功解雇后信消耗 1 个。
 */
public class DismissalLetterItem extends Item {
    /**
     * Persistent-data key for how many confirmations have been given so far.
     */
    private static final String K_STAGE = "DismissalStage";
    /**
     * Persistent-data key for the game time of the most recent confirming click.
     */
    private static final String K_TICK = "DismissalLastTick";

    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final long CONFIRM_WINDOW = 200;
    /**
     * Confirmations needed before the executing click, so a normal maid takes 2 clicks in total.
     */
    private static final int NEED_NORMAL = 1;
    /**
     * A yandere maid takes 3 warnings plus the executing click, 4 in total.
     */
    private static final int NEED_YANDERE = 3;

    public DismissalLetterItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.dismissal_letter.tooltip")
                .withStyle(ChatFormatting.GOLD));
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        if (!(target instanceof EntityMaid maid)) {
            return InteractionResult.PASS;
        }

        Level level = maid.level();
        // All state changes happen only on the server.
        if (level.isClientSide()) {
            return InteractionResult.PASS;
        }
        // An unowned maid is ignored without any message.
        if (maid.getOwnerUUID() == null) {
            return InteractionResult.PASS;
        }
        if (!maid.getOwnerUUID().equals(player.getUUID())) {
            // The true flag shows this on the action bar; the stage is not touched.
            player.displayClientMessage(Component.translatable(
                            "touhou_little_maid_personality.message.dismissal_not_owner")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.PASS;
        }

        // 永恒誓约绑定中的女仆不可被解雇：拦截并消耗解雇信
        if (EternalVow.isBound(maid)) {
            player.playSound(SoundEvents.ITEM_BREAK, 0.8F, 0.8F + player.getRandom().nextFloat() * 0.4F);
            player.displayClientMessage(Component.translatable(
                            "touhou_little_maid_personality.message.dismissal_vow_protected")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            // The letter is used up even though the dismissal is blocked.
            stack.shrink(1);
            return InteractionResult.SUCCESS;
        }

        // 1：病娇人格
        boolean yandere = PersonalityLogic.hasPersonality(maid, 1);
        int need = yandere ? NEED_YANDERE : NEED_NORMAL;

        CompoundTag tag = maid.getPersistentData();
        long now = level.getGameTime();
        int stage = TlmpTags.getInt(tag, K_STAGE);
        // The window runs from the last click. Example: last click at tick 1000, now 1250 gives
        // 250 > 200, so stage restarts at 0. After a completed yandere dismissal the stored tick
        // is 0, so a later click past tick 200 also starts fresh.
        if (now - TlmpTags.getLong(tag, K_TICK) > CONFIRM_WINDOW) {
            stage = 0;
        }

        // Normal trace: the first click moves stage 0 to 1 and warns; a second click within the
        // window sees 1 >= 1 and executes.
        if (stage >= need) {
            // 确认完成，执行
            TlmpTags.putInt(tag, K_STAGE, 0);
            TlmpTags.putLong(tag, K_TICK, 0L);
            if (yandere) {
                // Only the owner is cleared here; the tame flag and all items stay on the maid.
                maid.setOwnerUUID(null); // 病娇不掉物品。
                player.playSound(SoundEvents.ITEM_BREAK, 0.8F, 0.8F + player.getRandom().nextFloat() * 0.4F);
                player.displayClientMessage(Component.translatable(
                                "touhou_little_maid_personality.message.dismissal_done_yandere")
                        .withStyle(ChatFormatting.DARK_RED), false);
            } else {
                dismiss(maid, player);
            }
            stack.shrink(1);
            return InteractionResult.SUCCESS;
        }

        // The stage is saved with the current time, so each click reopens a fresh window.
        stage++;
        TlmpTags.putInt(tag, K_STAGE, stage);
        TlmpTags.putLong(tag, K_TICK, now);
        player.displayClientMessage(warning(yandere, stage), false);
        return InteractionResult.SUCCESS;
    }

    private static Component warning(boolean yandere, int stage) {
        // A normal maid always gets the confirm_1 key; a yandere maid's key ends in the stage
        // number 1 to 3.
        String key = yandere
                ? "touhou_little_maid_personality.message.dismissal_yandere_" + stage
                : "touhou_little_maid_personality.message.dismissal_confirm_1";
        ChatFormatting color = switch (stage) {
            case 1 -> ChatFormatting.YELLOW;
            case 2 -> ChatFormatting.RED;
            default -> ChatFormatting.DARK_RED; // 3 及以上：只有病娇会累积到。
        };
        MutableComponent c = Component.translatable(key).withStyle(color);
        // Stage 3 adds bold on top of dark red.
        if (stage >= 3) {
            c = c.withStyle(ChatFormatting.BOLD);
        }
        return c;
    }

    /** 普通解雇：掉光背包物品 + 去除主人 → 移除女仆。永恒誓约绑定中的女仆不可解雇。 */
    private static void dismiss(EntityMaid maid, Player player) {
        // Checks the vow again before any item is dropped.
        if (EternalVow.isBound(maid)) {
            return;
        }
        dropHandler(maid, maid.getMaidInv());
        dropHandler(maid, maid.getMaidBauble());
        // Goes over every equipment slot and empties each non-empty one before dropping its item,
        // so nothing stays worn.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = maid.getItemBySlot(slot);
            if (!worn.isEmpty()) {
                maid.setItemSlot(slot, ItemStack.EMPTY);
                maid.spawnAtLocation(worn);
            }
        }
        // Tame state and owner are cleared before the entity is removed.
        maid.setTame(false, true);
        maid.setOwnerUUID(null);
        // discard removes the maid outright instead of killing her.
        maid.discard();

        player.displayClientMessage(Component.translatable(
                "touhou_little_maid_personality.message.dismissal_done")
                .withStyle(ChatFormatting.GRAY), false);
    }

    private static void dropHandler(EntityMaid maid, ItemStackHandler inv) {
        for (int i = 0; i < inv.getSlots(); i++) {
            // Extracting the slot's full count empties it; the dropped stack spawns at the maid's
            // position.
            ItemStack drop = inv.extractItem(i, inv.getStackInSlot(i).getCount(), false);
            if (!drop.isEmpty()) {
                maid.spawnAtLocation(drop);
            }
        }
    }
}
