/*
 * Lets an owner place an eternal vow on the one maid this item is bound to, matching the item's
 * stored UUID or binding token against the target and passing the actual binding to
 * EternalVow.bind. The use handler checks, in order, the target type, the side, whether the player
 * already holds a vow, the item-to-maid match, ownership and an existing binding. The item is
 * consumed only on success, or when the player's existing vow makes it dissolve. After a match,
 * the item's keys are refreshed to the maid's current UUID and token, so later uses match
 * directly.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * ✿ 永恒誓约 ✿
 *
 * <p>主人对物品所绑定的女仆右键使用，为该女仆立下永恒誓约。
 * 物品按女仆 UUID 或绑定 token 匹配；玩家已有誓约时，物品化为烟雾消散。
 */
public final class EternalVowItem extends Item {

    /** 物品 NBT 键：旧键与带命名空间的新键双写。 */
    public static final String BOUND_MAID = "BoundMaid";
    public static final String BOUND_MAID_TOKEN = "BoundMaidToken";
    public static final String NS_BOUND_MAID = "TLPM:BoundMaid";
    public static final String NS_BOUND_MAID_TOKEN = "TLPM:BoundMaidToken";

    public EternalVowItem(Properties properties) {
        super(properties);
    }

    /** 始终带附魔光泽。 */
    @Override

    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The maid check runs before the side check, so both sides show the message and return
        // FAIL.
        if (!TouhouLittleMaidPersonality.isMaid(target)) {
            player.m_5661_(
                Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.not_maid"), true);
            return InteractionResult.FAIL;
        }
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.m_19078_(true);
        }
        // This comes before any matching, so a player who already holds a vow loses the item even
        // when using it on the right maid.
        if (EternalVow.hasVow(player)) {
            // 玩家已有誓约：此物消散，不再绑定。
            stack.m_41774_(1);
            dissolveIntoSmoke(player);
            player.m_5661_(
                Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.vow_dissolved"), true);
            return InteractionResult.FAIL;
        }
        CompoundTag tag = stack.m_41783_();

        // 优先读带命名空间的键，缺失时读旧键。
        String boundUuid = tag == null ? "" : tag.m_128441_(NS_BOUND_MAID) ? tag.m_128461_(NS_BOUND_MAID) : tag.m_128461_(BOUND_MAID);
        String boundToken = tag == null ? "" : tag.m_128441_(NS_BOUND_MAID_TOKEN) ? tag.m_128461_(NS_BOUND_MAID_TOKEN) : tag.m_128461_(BOUND_MAID_TOKEN);
        String targetToken = EternalVow.getBindingToken(target);

        boolean uuidMatch = !boundUuid.isEmpty() && boundUuid.equals(target.m_20148_().toString());
        boolean tokenMatch = !boundToken.isEmpty() && boundToken.equals(targetToken);

        // 旧物品没有 token 时，按旧誓约记录匹配。
        if (!uuidMatch && !tokenMatch && boundToken.isEmpty() && player instanceof ServerPlayer sp) {
            if (EternalVow.findLegacyVowMatch(sp, target) != null) {
                uuidMatch = true;
            }
        }
        if (!uuidMatch && !tokenMatch) {
            player.m_5661_(
                Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.wrong_maid"), true);
            return InteractionResult.FAIL;
        }
        // UUID 不一致或缺 token 时，用当前女仆的 UUID 与 token 重写两套键。
        if (!boundUuid.equals(target.m_20148_().toString()) || boundToken.isEmpty()) {
            CompoundTag w = stack.m_41784_();
            w.m_128359_(BOUND_MAID, target.m_20148_().toString());
            w.m_128359_(NS_BOUND_MAID, target.m_20148_().toString());
            w.m_128359_(BOUND_MAID_TOKEN, targetToken);
            w.m_128359_(NS_BOUND_MAID_TOKEN, targetToken);
        }

        // 非主人则拒绝。
        if (!player.m_20148_().equals(PersonalityLogic.ownerUuid(target))) {
            player.m_5661_(
                Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.not_owner"), true);
            return InteractionResult.FAIL;
        }
        if (EternalVow.isBound(target)) {
            player.m_5661_(
                Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.already_bound"), true);
            return InteractionResult.FAIL;
        }
        EternalVow.bind(target, player);
        stack.m_41774_(1);
        player.m_5661_(
            Component.m_237115_("message.touhou_little_maid_personality.eternal_vow.applied"), true);
        return InteractionResult.m_19078_(true);
    }

    /** 在玩家眼前生成消散粒子（仅服务端）。 */
    private static void dissolveIntoSmoke(Player player) {
        // Particles are spawned only through a server level: 18 of the first type, then 10 of the
        // second, around a point 0.3 below the y that m_20188_ returns.
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        double x = player.m_20185_(), y = player.m_20188_() - 0.3, z = player.m_20189_();
        sl.m_8767_(ParticleTypes.f_123777_, x, y, z, 18, 0.45, 0.35, 0.45, 0.015);
        sl.m_8767_(ParticleTypes.f_123755_, x, y, z, 10, 0.4, 0.3, 0.4, 0.02);
    }

    /** 提示文本；已绑定时追加一行。 */
    @Override
    public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.eternal_vow.tooltip"));
        // Only the plain BoundMaid key is checked here; the rewrite in the use handler always
        // writes it alongside the prefixed key.
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(BOUND_MAID)) {
            tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.eternal_vow.bound"));
        }
    }
}
