/*
 * Lets a player mark an item on an anvil with an inflatable hammer, so that the item's holder
 * misses when hitting maids. The mark is one boolean under KEY_MAID_MISS in the item's tag:
 * hasMark reads it and mark writes it. On the server only, HitEvents cancels maid attack events,
 * incoming damage and player attack events whenever the target is a maid and the attacker's
 * main-hand item carries the mark. It also adds a tooltip line to marked items. AnvilEvents builds
 * the marked output and then gives the level cost back when the output is taken.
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

public final class MaidMissFeature {
    /**
     * Public because hasMark reads this key and mark writes it. If the key changes, items marked
     * under the old key read as unmarked.
     */
    public static final String KEY_MAID_MISS = "TLMP_MaidMiss";

    /** 铁砧打标记的等级消耗与材料消耗。 */
    private static final int ANVIL_LEVEL_COST = 1;
    private static final int ANVIL_MATERIAL_COST = 1;

    /** 带标记物品的 tooltip 提示行翻译 key。 */
    private static final String TOOLTIP_KEY = "item.touhou_little_maid_personality.maid_miss.tooltip";

    private MaidMissFeature() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(new HitEvents());
        NeoForge.EVENT_BUS.register(new AnvilEvents());
    }

    // ---- 标记判定 ----

    /** {@code stack} 是否带「女仆挥空」标记。 */
    public static boolean hasMark(ItemStack stack) {
        // Null and empty stacks count as unmarked, and their tag is never touched.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        // A null tag and an absent key both read as false, so an unmarked item needs no tag at
        // all.
        return tag != null && tag.getBoolean(KEY_MAID_MISS);
    }

    /** 给 {@code stack} 打上「女仆挥空」标记。通过 {@link TouhouLittleMaidPersonality#editTag} 写入。 */
    private static void mark(ItemStack stack) {
        TouhouLittleMaidPersonality.editTag(stack, tag -> tag.putBoolean(KEY_MAID_MISS, true));
    }

    /**
     * 实体主手是否持有带标记的物品；非生物实体一律 false。
     */
    public static boolean holdsMarkedItem(Entity entity) {
        // Null entities, non-living entities and empty main hands all give false. Only the main
        // hand is checked, so a marked item in the off hand has no effect.
        return entity instanceof LivingEntity living && hasMark(living.getMainHandItem());
    }

    /**
     * 服务端上被打的是女仆、伤害来源实体主手持带「女仆挥空」标记的物品时，判这一击挥空。
     */
    public static boolean isMaidMissHit(Entity victim, DamageSource source) {
        // The test only runs on the server; on the client the result is always false.
        if (!(victim instanceof LivingEntity maid) || maid.level().isClientSide()) {
            return false;
        }
        if (!TouhouLittleMaidPersonality.isMaid(maid)) {
            return false;
        }
        // This checks the causing entity, not the direct entity, so for a projectile it is the
        // shooter. A source with no entity gives null, and so false.
        return holdsMarkedItem(source.getEntity());
    }

    /**
     * 服务端上玩家攻击的是女仆、且主手持带标记的物品时返回 true。
     */
    public static boolean isMaidMissSwing(Player attacker, Entity target) {
        if (attacker.level().isClientSide()) {
            return false;
        }
        if (!(target instanceof LivingEntity maid) || !TouhouLittleMaidPersonality.isMaid(maid)) {
            return false;
        }
        // Only the attacker's own main hand is read here, not a damage source.
        return holdsMarkedItem(attacker);
    }

    // ---- 事件：挥空判定 + tooltip，挂在 NeoForge 主总线 ----

    private static final class HitEvents {
        /**
         * 女仆攻击事件与受伤事件都以最高优先级取消挥空的一击。
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onMaidAttack(MaidAttackEvent event) {
            if (MaidMissFeature.isMaidMissHit(event.getMaid(), event.getSource())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onIncomingDamage(LivingIncomingDamageEvent event) {
            // Uses the same test as onMaidAttack, for damage that reaches the maid through
            // LivingIncomingDamageEvent.
            if (MaidMissFeature.isMaidMissHit(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
            }
        }

        /**
         * 玩家手持带标记物品攻击女仆：取消攻击，挥空。
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPlayerAttack(AttackEntityEvent event) {
            if (MaidMissFeature.isMaidMissSwing(event.getEntity(), event.getTarget())) {
                event.setCanceled(true);
            }
        }

        /** tooltip 标注：带「女仆挥空」标记的物品加一行灰色说明文本。 */
        @SubscribeEvent
        public void onTooltip(ItemTooltipEvent event) {
            if (MaidMissFeature.hasMark(event.getItemStack())) {
                event.getToolTip().add(Component.translatable(TOOLTIP_KEY)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    // ---- 事件：铁砧上用充气锤给物品打标记 ----

    private static final class AnvilEvents {
        /**
         * 左槽＝要打标记的物品、右槽＝充气锤。产出＝带「女仆挥空」标记的左槽物品，
         * 成本 {@link #ANVIL_LEVEL_COST} 级 + {@link #ANVIL_MATERIAL_COST} 个充气锤。
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onAnvilUpdate(AnvilUpdateEvent event) {
            ItemStack left = event.getLeft();
            ItemStack right = event.getRight();
            // An empty left slot, or any right item other than the hammer, leaves the event
            // untouched, so normal anvil use is unaffected.
            if (left.isEmpty() || !right.is(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
                return;
            }
            if (hasMark(left)) {
                return; // 已打过标记，不再叠加
            }
            // 输出＝左槽物品副本 + 标记。
            ItemStack output = left.copy();
            // Marking a copy leaves the left stack itself unchanged in the slot.
            mark(output);
            // At LOWEST priority this runs after other handlers, so this output replaces any
            // output they set for the same inputs.
            event.setOutput(output);
            event.setCost(ANVIL_LEVEL_COST);
            // Example: marking a sword costs one level and one hammer, and the rest of the hammer
            // stack stays in the right slot.
            event.setMaterialCost(ANVIL_MATERIAL_COST);
        }

        /**
         * 服务端取出新打标记的产出（右槽是充气锤、左槽原本没带标记）时，返还 {@link #ANVIL_LEVEL_COST} 级经验。
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onAnvilRepair(AnvilRepairEvent event) {
            if (event.getEntity().level().isClientSide()) {
                return;
            }
            // Together with the next two checks, this matches exactly the output built in
            // onAnvilUpdate: a marked output, the hammer on the right, and an unmarked left item.
            if (!hasMark(event.getOutput())) {
                return;
            }
            if (!event.getRight().is(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
                return;
            }
            if (hasMark(event.getLeft())) {
                return; // 左槽原本已带标记，不返还
            }
            // Adds back the same ANVIL_LEVEL_COST that was set as the anvil cost. With the values
            // here, the anvil takes one level and this returns one.
            event.getEntity().giveExperienceLevels(ANVIL_LEVEL_COST);
        }
    }
}
