/*
 * Item that binds a maid to the player through EternalVow, valid only for the maid recorded on the
 * stack. On the server it checks, in order: whether the player already holds a vow, which destroys
 * the item with smoke; whether the stored UUID or token matches the target, with a legacy lookup
 * for stacks that have no token; ownership; and whether the maid is already bound. Along the way
 * it rewrites the stored UUID and token to the target's current values. Apart from the dissolve
 * case, the stack shrinks only after bind succeeds.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVow;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.identity.MaidIdentity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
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

/**
 * 永恒誓约 —— 对自家女仆使用，将其与玩家绑定。
 *
 * 限制（由服务端裁定）：
 * <ul>
 *   <li>必须对着女仆右键，且必须是自家女仆。</li>
 *   <li>物品上记录的女仆 UUID 或身份令牌须与目标女仆一致。</li>
 *   <li>已绑定永恒誓约的女仆不可重复绑定。</li>
 *   <li>玩家已有誓约时再使用，物品会化为烟雾消失。</li>
 * </ul>
 */
public final class EternalVowItem extends Item {
    /** 绑定的女仆 UUID（字符串）。 */
    public static final String BOUND_MAID = "BoundMaid";
    /** 绑定女仆的身份令牌。 */
    public static final String BOUND_MAID_TOKEN = "BoundMaidToken";

    public EternalVowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Runs on both sides, so a non-maid target fails at once with a message.
        if (!TouhouLittleMaidPersonality.isMaid(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.touhou_little_maid_personality.eternal_vow.not_maid"), true);
            return InteractionResult.FAIL;
        }
        if (player.level().isClientSide()) {
            // The client only reports success; the server decides the outcome.
            return InteractionResult.sidedSuccess(true);
        }
        if (EternalVow.hasVow(player)) {
            // The item is destroyed even though no bind happens.
            stack.shrink(1);
            dissolveIntoSmoke(player);
            player.displayClientMessage(Component.translatable(
                    "message.touhou_little_maid_personality.eternal_vow.vow_dissolved"), true);
            return InteractionResult.FAIL;
        }
        // 物品记录的女仆须与目标一致
        String bound = TouhouLittleMaidPersonality.tagOf(stack) == null ? "" : TouhouLittleMaidPersonality.tagOf(stack).getString(BOUND_MAID);
        String boundToken = TouhouLittleMaidPersonality.tagOf(stack) == null ? ""
                : TouhouLittleMaidPersonality.tagOf(stack).getString(BOUND_MAID_TOKEN);
        String targetToken = EternalVow.getBindingToken(target);
        boolean sameEntity = !bound.isEmpty() && bound.equals(target.getUUID().toString());
        boolean sameStoredMaid = !boundToken.isEmpty() && boundToken.equals(targetToken);
        // 无令牌的旧格式誓约：按已登记的旧誓约匹配目标女仆。
        if (!sameEntity && !sameStoredMaid && boundToken.isEmpty() && player instanceof ServerPlayer sp
                && EternalVow.findLegacyVowMatch(sp, target) != null) {
            sameEntity = true;
        }
        if (!sameEntity && !sameStoredMaid) {
            player.displayClientMessage(Component.translatable(
                    "message.touhou_little_maid_personality.eternal_vow.wrong_maid"), true);
            return InteractionResult.FAIL;
        }
        // Refreshes the record when the UUID differs or the token is missing. This runs before the
        // owner and bound checks, so it persists even if those checks then fail.
        if (!bound.equals(target.getUUID().toString()) || boundToken.isEmpty()) {
            TouhouLittleMaidPersonality.editTag(stack, t -> t.putString(BOUND_MAID, target.getUUID().toString()));
            TouhouLittleMaidPersonality.editTag(stack, t -> t.putString(BOUND_MAID_TOKEN, targetToken));
        }
        // Ownership is checked after the record match, so a wrong maid reports wrong_maid and not
        // not_owner.
        if (!MaidIdentity.isOwner(target, player)) {
            player.displayClientMessage(Component.translatable(
                    "message.touhou_little_maid_personality.eternal_vow.not_owner"), true);
            return InteractionResult.FAIL;
        }
        // 女仆已绑定永恒誓约则不可重复绑定。
        if (EternalVow.isBound(target)) {
            player.displayClientMessage(Component.translatable(
                    "message.touhou_little_maid_personality.eternal_vow.already_bound"), true);
            return InteractionResult.FAIL;
        }
        // If bind refuses, the item is kept.
        if (!EternalVow.bind(target, player)) {
            return InteractionResult.FAIL;
        }
        stack.shrink(1);
        player.displayClientMessage(Component.translatable(
                "message.touhou_little_maid_personality.eternal_vow.applied"), true);
        return InteractionResult.sidedSuccess(true);
    }

    private static void dissolveIntoSmoke(Player player) {
        // sendParticles exists only on ServerLevel, which sends the particles to nearby clients.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        double x = player.getX();
        double y = player.getEyeY() - 0.3D;
        double z = player.getZ();
        // 18 cosy-smoke particles spread 0.45, 0.35 and 0.45 blocks around a point 0.3 below the
        // eyes, plus 10 large smoke.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 18, 0.45D, 0.35D, 0.45D, 0.015D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 10, 0.4D, 0.3D, 0.4D, 0.02D);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.touhou_little_maid_personality.eternal_vow.tooltip"));
        // The bound line appears whenever a BoundMaid key exists, whatever its value.
        if (TouhouLittleMaidPersonality.tagOf(stack) != null && TouhouLittleMaidPersonality.tagOf(stack).contains(BOUND_MAID)) {
            tooltip.add(Component.translatable("item.touhou_little_maid_personality.eternal_vow.bound"));
        }
    }
}
