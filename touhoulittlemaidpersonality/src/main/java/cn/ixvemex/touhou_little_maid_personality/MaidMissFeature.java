/*
 * Cancels attacks on, and damage to, maids when the responsible player holds an item carrying a
 * boolean flag in its tag, and lets players add that flag at an anvil. register() puts two
 * listener objects on the NeoForge bus: HitEvents runs the checks at highest priority, ahead of
 * lower-priority listeners, and adds a tooltip line to flagged items. AnvilEvents builds the
 * flagged copy, then hands back the level it charged when the result is taken. Every check ends in
 * hasMark, which holdsMarkedItem applies to both hands.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAttackEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * 女仆的「打不中」：手持带标记物品的玩家对女仆的攻击与伤害一律取消。
 *
 * <p>标记通过铁砧（左边放物品、右边放充气锤）打在物品自身的标签上；下面的判定都是纯方法
 * （{@link #hasMark} / {@link #isMaidMissHit} / {@link #isMaidMissSwing}）。
 */
public final class MaidMissFeature {

    /** 物品标签里标记所用的 key。 */
    public static final String KEY_MAID_MISS = "TLMP_MaidMiss";

    /** 铁砧打标记消耗的经验等级。 */
    private static final int ANVIL_LEVEL_COST = 1;

    /** 铁砧打标记消耗的充气锤数量。 */
    private static final int ANVIL_MATERIAL_COST = 1;

    /** 带标记物品 Tooltip 的翻译键。 */
    private static final String TOOLTIP_KEY = "item.touhou_little_maid_personality.maid_miss.tooltip";

    private MaidMissFeature() {
    }

    /** 注册总线监听（命中取消 + Tooltip + 铁砧打标记）。 */
    public static void register() {
        // Each call registers fresh instances, so calling this twice would make every listener run
        // twice.
        NeoForge.EVENT_BUS.register(new HitEvents());
        NeoForge.EVENT_BUS.register(new AnvilEvents());
    }

    // ---------------------------------------------------------------------
    // 标记读写
    // ---------------------------------------------------------------------

    /** {@code stack} 是否带着标记。 */
    public static boolean hasMark(ItemStack stack) {
        // Null or empty stacks count as unmarked, so an empty hand never triggers the feature.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // A missing tag, or a tag without the key, reads as false because getBoolean defaults to
        // false.
        return tag != null && tag.getBoolean(KEY_MAID_MISS);
    }

    /** 给 {@code stack} 打上标记（铁砧配方的输出走这里）。 */
    private static void mark(ItemStack stack) {
        TouhouLittleMaidPersonality.editTag(stack, tag -> tag.putBoolean(KEY_MAID_MISS, true));
    }

    /** {@code entity} 的主手或副手是否持有带标记的物品。 */
    public static boolean holdsMarkedItem(Entity entity) {
        // Entities that are not living have no hands to check.
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        return hasMark(living.getMainHandItem()) || hasMark(living.getOffhandItem());
    }

    // ---------------------------------------------------------------------
    // 判定（纯方法）
    // ---------------------------------------------------------------------

    /**
     * 服务端上，受害者 {@code victim} 是女仆、且伤害来源 {@code source} 是手持带标记物品的玩家时返回 true。
     */
    public static boolean isMaidMissHit(Entity victim, DamageSource source) {
        // The client side always answers false, so only the server decides on cancellation.
        if (!(victim instanceof LivingEntity maid) || maid.level().isClientSide()) {
            return false;
        }
        if (!TouhouLittleMaidPersonality.isMaid(maid)) {
            return false;
        }
        // getEntity is the causing entity, so an arrow from a player holding a marked item also
        // counts; mob or environmental damage returns false.
        return source.getEntity() instanceof Player attacker && holdsMarkedItem(attacker);
    }

    /**
     * 服务端上，玩家攻击的目标是女仆、且玩家手持带标记物品时返回 true。
     */
    public static boolean isMaidMissSwing(Player attacker, Entity target) {
        if (attacker.level().isClientSide()) {
            return false;
        }
        if (!(target instanceof LivingEntity maid) || !TouhouLittleMaidPersonality.isMaid(maid)) {
            return false;
        }
        return holdsMarkedItem(attacker);
    }

    // ---------------------------------------------------------------------
    // 总线监听（取消动作 + Tooltip）
    // ---------------------------------------------------------------------

    /** 取消符合条件的攻击与伤害，并给带标记物品加 Tooltip。 */
    private static final class HitEvents {

        /** 女仆攻击事件：条件满足时取消。 */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onMaidAttack(MaidAttackEvent event) {
            if (isMaidMissHit(event.getMaid(), event.getSource())) {
                event.setCanceled(true);
            }
        }

        /** 女仆即将受到的伤害：条件满足时取消。 */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onIncomingDamage(LivingIncomingDamageEvent event) {
            // This event fires for every living entity; isMaidMissHit filters it down to maids.
            if (isMaidMissHit(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
            }
        }

        /** 玩家手持带标记物品攻击女仆 → 取消。 */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPlayerAttack(AttackEntityEvent event) {
            // Cancelling the attack event stops the swing before any damage is worked out.
            if (isMaidMissSwing(event.getEntity(), event.getTarget())) {
                event.setCanceled(true);
            }
        }

        /** 带标记物品的 Tooltip 加一行灰色说明。 */
        @SubscribeEvent
        public void onTooltip(ItemTooltipEvent event) {
            if (hasMark(event.getItemStack())) {
                event.getToolTip().add(
                        Component.translatable(TOOLTIP_KEY).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * 铁砧：左边放未带标记的物品、右边放充气锤 → 产出带标记的副本，消耗 1 级经验 + 1 把锤。
     */
    private static final class AnvilEvents {

        /**
         * Lowest priority runs after other listeners, so the output set here replaces any they set
         * for the same inputs.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onAnvilUpdate(AnvilUpdateEvent event) {
            ItemStack left = event.getLeft();
            ItemStack right = event.getRight();
            // Any non-empty left item qualifies: a sword plus a hammer yields a flagged sword.
            if (left.isEmpty() || !right.is(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
                return;
            }
            if (hasMark(left)) {
                // 已带标记的物品不再提供配方。
                return;
            }
            // The copy keeps the left item's count and data and adds only the flag; the left stack
            // itself is left untouched.
            ItemStack output = left.copy();
            mark(output);
            event.setOutput(output);
            event.setCost(ANVIL_LEVEL_COST);
            // Only one hammer is consumed, even when the right slot holds a stack of them.
            event.setMaterialCost(ANVIL_MATERIAL_COST);
        }

        /**
         * 服务端上取出打标记结果（右边是充气锤、左边原本未带标记）时，给玩家返还
         * {@link #ANVIL_LEVEL_COST} 级经验。
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onAnvilRepair(AnvilRepairEvent event) {
            // Granting levels only on the server avoids a client-side duplicate.
            if (event.getEntity().level().isClientSide()) {
                return;
            }
            ItemStack output = event.getOutput();
            // The next three checks repeat onAnvilUpdate's conditions, so the refund applies only
            // to this recipe's result.
            if (!hasMark(output)) {
                return;
            }
            if (!event.getRight().is(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
                return;
            }
            if (hasMark(event.getLeft())) {
                return;
            }
            // The anvil charged one level for the recipe; handing it back makes the net cost zero,
            // so a sword with a hammer leaves the player's level unchanged.
            event.getEntity().giveExperienceLevels(ANVIL_LEVEL_COST);
        }

    }

}
