/*
 * Lets a maid's owner dismiss her by using this letter on her several times in a row, with a stage
 * counter and last-use tick stored in the maid's persistent data between uses. Each server-side
 * use checks the target, ownership and the vow guard, then either records one more warning or,
 * once enough warnings are stored, completes. On completion a yandere maid only loses her owner,
 * while any other maid goes through dismiss, which empties her inventories and equipment first.
 * Warnings cost nothing; the letter is consumed only on completion or when the vow blocks the use.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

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
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;

/**
 * ✿ 解雇信（Dismissal Letter） ✿
 * <hr>
 * <p>主人对自己的女仆使用，经确认后解雇。受永恒誓约保护的女仆无法解雇（信仍被消耗）。
 * <hr>
 * 状态机（存于女仆持久 NBT）：
 * <ul>
 *   <li>普通：第 1 次 → 确认提示；第 2 次 → <b>解雇</b>（掉落物品栏、解除主人、移除实体），信消耗</li>
 *   <li>病娇：第 1~3 次 → 逐级预警；第 4 次 → 仅解除主人，信消耗</li>
 * </ul>
 * 病娇判定见 {@link cn.ixvemex.touhou_little_maid_personality.PersonalityLogic#hasPersonality}。
 * NBT 键：{@code DismissalStage}（int）、{@code DismissalLastTick}（long，游戏刻）。
 * 超过 200 刻（10 秒）未再使用则 stage 清零，避免误操作累积。
 * <hr>
 */
public class DismissalLetterItem extends Item {

    /**
     * Both keys live on the maid, not on the item, so a fresh letter continues the same count and
     * different maids count separately.
     */
    private static final String K_STAGE = "DismissalStage";
    private static final String K_TICK = "DismissalLastTick";
    /** 两次有效使用之间允许的游戏刻跨度（10s * 20tick）。 */
    private static final long CONFIRM_WINDOW = 200L;
    /** 解雇前需要的预警次数。*/
    private static final int NEED_NORMAL = 1;  /** 普通需要 1 次预警 */
    private static final int NEED_YANDERE = 3; /** 病娇需要 3 次预警 */

    public DismissalLetterItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        if (!(target instanceof EntityMaid maid)) {
            return InteractionResult.PASS;
        }
        Level level = maid.m_9236_();
        if (level.m_5776_()) {
            return InteractionResult.PASS;
        }

        // 仅领养者可解雇本女仆；未领养（无 owner）的女仆不受该信影响。
        if (maid.m_21805_() == null) return InteractionResult.PASS;
        // A non-owner gets a red notice and PASS, and the stage keys are left untouched.
        if (!maid.m_21805_().equals(player.m_20148_())) {
            player.m_5661_(
                Component.m_237115_("touhou_little_maid_personality.message.dismissal_not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.PASS;
        }

        // 永恒誓约未解除前，解雇信无效（信仍被消耗）。
        if (EternalVow.isBound(maid)) {
            // A bound maid still consumes the letter and returns SUCCESS, but her stage and tick
            // keys stay as they were.
            player.m_5496_(SoundEvents.f_12018_, 0.8f, 0.8f + player.m_217043_().m_188501_() * 0.4f);
            player.m_5661_(
                Component.m_237115_("touhou_little_maid_personality.message.dismissal_vow_protected")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
            stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }

        boolean isYandere = PersonalityLogic.hasPersonality(maid, 1);
        // need is the number of stored warnings required before the next use completes: 3 for a
        // yandere maid, else 1.
        int need = isYandere ? NEED_YANDERE : NEED_NORMAL;
        CompoundTag tag = maid.getPersistentData();
        long now = level.m_46467_();
        int stage = tag.m_128451_(K_STAGE);
        long last = tag.m_128454_(K_TICK);
        // The comparison is strict, so a use exactly 200 ticks after the last one continues the
        // sequence. Example for a normal maid: a use at tick 1000 stores stage 1, a use at 1150
        // sees 1 >= 1 and dismisses, but a use at 1250 resets to 0 and warns again.
        if (now - last > CONFIRM_WINDOW) {
            stage = 0;
        }

        // Example for a yandere maid: uses one to three store stages 1, 2 and 3, and the fourth
        // sees 3 >= 3. Both keys are zeroed first, so a later letter starts over.
        if (stage >= need) {
            // 预警已满 —— 解雇完结，消耗信。
            tag.m_128405_(K_STAGE, 0);
            tag.m_128356_(K_TICK, 0L);
            if (isYandere) {
                // 病娇：只解除主人，不移除女仆。
                maid.m_21816_(null);
                player.m_5496_(SoundEvents.f_12018_, 0.8f, 0.8f + player.m_217043_().m_188501_() * 0.4f);
                player.m_5661_(
                    Component.m_237115_("touhou_little_maid_personality.message.dismissal_done_yandere")
                        .m_130940_(ChatFormatting.DARK_RED), false);
            } else {
                dismiss(maid, player);
            }
            stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }

        // 预警段 —— 记录阶段与时间，不消耗信。
        stage += 1;
        tag.m_128405_(K_STAGE, stage);
        // The tick is refreshed on every warning, so the window is measured from the latest use,
        // not the first.
        tag.m_128356_(K_TICK, now);
        player.m_5661_(warning(isYandere, stage), false);
        return InteractionResult.SUCCESS;
    }

    /** 按人格 + 当前 stage（1-based）取对应预警文案。 */
    private static Component warning(boolean isYandere, int stage) {
        // 病娇按 stage 取各段文案；普通只有一段确认文案。颜色随 stage 递进。
        String key = isYandere
            ? "touhou_little_maid_personality.message.dismissal_yandere_" + stage
            : "touhou_little_maid_personality.message.dismissal_confirm_1";
        // Only yandere maids reach stage 3, which falls to the default dark red.
        ChatFormatting color;
        switch (stage) {
            case 1 -> color = ChatFormatting.YELLOW;   /** 黄 */
            case 2 -> color = ChatFormatting.RED;     /** 红 */
            default -> color = ChatFormatting.DARK_RED; /** 暗红 */
        }
        MutableComponent msg = Component.m_237115_(key).m_130940_(color);
        // 第 3 段起加粗。
        return stage >= 3 ? msg.m_130940_(ChatFormatting.BOLD) : msg;
    }

    /** 真正解雇动作：物品栏掉落 + 取消驯服 + 解除主人 + 移除实体。
     *  若目标女仆受永恒誓约保护（{@link EternalVow#isBound}），直接返回。 */
    private static void dismiss(EntityMaid maid, Player player) {
        if (EternalVow.isBound(maid)) {
            return;
        }
        // Each handler is emptied slot by slot: extractItem with simulate false removes the slot's
        // whole current count, and only nonempty results go to m_19983_.
        for (ItemStackHandler inv : new ItemStackHandler[]{maid.getMaidInv(), maid.getMaidBauble()}) {
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack one = inv.extractItem(i, inv.getStackInSlot(i).m_41613_(), false);
                if (!one.m_41619_()) maid.m_19983_(one);
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = maid.m_6844_(slot);
            if (!worn.m_41619_()) {
                // The slot is cleared before the stack is handed over, so the maid never both
                // wears and drops it.
                maid.m_8061_(slot, ItemStack.f_41583_);
                maid.m_19983_(worn);
            }
        }
        maid.m_7105_(false);
        maid.m_21816_(null);
        maid.m_146870_();
        player.m_5661_(
            Component.m_237115_("touhou_little_maid_personality.message.dismissal_done")
                .m_130940_(ChatFormatting.GRAY), false);
    }
}
