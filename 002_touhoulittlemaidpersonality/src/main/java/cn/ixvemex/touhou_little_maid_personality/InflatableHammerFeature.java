/*
 * Keeps players from hurting maids while they hold the inflatable hammer in either hand or a
 * flagged item in the main hand. It also adds an anvil recipe that outputs a flagged copy of the
 * left item, gives back one level when that copy is taken, and adds a grey tooltip line to flagged
 * items. The small static predicates are shared by the event handlers, which Forge finds through
 * the subscriber annotation. The only state is the KEY_HAMMER_STRUCK boolean in each item's NBT;
 * the class holds none of its own.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/*
 * 充气锤功能：
 * 1) 手持充气锤的玩家伤不到女仆；
 * 2) 主手拿着"被充气锤锤过"的物品时，对女仆的攻击被取消；
 * 3) 铁砧左侧放物品、右侧放充气锤，得到一件带"被锤过"标记的副本；
 * 4) 被锤过的物品显示额外的提示文本。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class InflatableHammerFeature {

    /**
     * 物品 NBT 中的布尔标记：该物品已被充气锤锤过。
     */
    public static final String KEY_HAMMER_STRUCK = "TLMP_HammerStruck";

    /**
     * Level cost the anvil shows for the striking recipe; both refund handlers add back one level
     * after the copy is taken.
     */
    private static final int ANVIL_LEVEL_COST = 1;
    /**
     * Number of items taken from the right slot, so each strike uses up one hammer from that
     * stack.
     */
    private static final int ANVIL_MATERIAL_COST = 1;

    private InflatableHammerFeature() {
    }

    /**
     * The off hand counts as well, so holding the hammer there makes a hit with any main-hand
     * weapon a hammer hit.
     */
    public static boolean isHoldingHammer(Player player) {
        ItemStack main = player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack off = player.m_21120_(InteractionHand.OFF_HAND);
        return main.m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())
                || off.m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get());
    }

    /**
     * The pattern fails for null and non-player attackers, so a damage source without an entity is
     * never a hammer hit.
     */
    public static boolean isHammerHit(Entity attacker) {
        return attacker instanceof Player player && isHoldingHammer(player);
    }

    /** 已经被充气锤锤过的物品栈。 */
    public static boolean isStruckItem(ItemStack stack) {
        // Empty stacks return false first, and the null-tag guard below makes untagged stacks
        // unflagged as well.
        if (stack.m_41619_()) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(KEY_HAMMER_STRUCK);
    }

    public static boolean isStruckWeaponHit(Entity attacker) {
        if (!(attacker instanceof Player player)) {
            return false;
        }
        // Only the main hand is checked here, unlike isHoldingHammer, so a flagged item in the off
        // hand does not block attacks.
        ItemStack mainHand = player.m_21120_(InteractionHand.MAIN_HAND);
        return isStruckItem(mainHand);
    }

    /* --------------------------- 女仆保护 --------------------------- */

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidHurtByHammer(LivingHurtEvent event) {
        // Runs at HIGHEST priority so the cancel happens before lower-priority listeners would
        // receive the event.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
            return;
        }
        // A source with no entity gives null, which isHammerHit rejects, so that damage still
        // reaches the maid.
        if (!isHammerHit(event.getSource().m_7639_())) {
            return;
        }
        // 充气锤不对女仆造成伤害。
        event.setCanceled(true);
    }

    /**
     * Cancels the player's swing itself, before damage is worked out; onMaidAttackedByStruck
     * repeats the check on the attack event for damage that does not come from this swing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttackStruck(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        Entity target = event.getTarget();
        // Only living targets can be maids, so the cast also filters out every other entity kind.
        if (!(target instanceof LivingEntity living)) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(living)) {
            return;
        }
        if (!isStruckWeaponHit(event.getEntity())) {
            return;
        }
        // 拿着被锤过的物品打不到女仆。
        event.setCanceled(true);
    }

    /**
     * Same main-hand check as onPlayerAttackStruck, applied through the damage source's entity, so
     * a null entity lets the attack through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidAttackedByStruck(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
            return;
        }
        if (!isStruckWeaponHit(event.getSource().m_7639_())) {
            return;
        }
        event.setCanceled(true);
    }

    /* --------------------------- 铁砧：被充气锤锤打过 --------------------------- */

    /**
     * 左侧放待锤的物品、右侧放充气锤，输出左侧物品的单个副本，并写入"被锤过"标记。
     *
     * <p>花费 1 级经验、消耗 1 个右侧材料。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        // LOWEST priority means this handler runs last, so its output and costs are the ones the
        // anvil ends up with.
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Without a non-empty left item and a hammer on the right, the event is left untouched for
        // other handlers or the normal anvil logic.
        if (left.m_41619_() || !right.m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
            return;
        }
        // 充气锤本身不能被锤。
        if (left.m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
            return;
        }
        // 已被充气锤锤打过的不允许再锤。
        if (isStruckItem(left)) {
            return;
        }
        // Only one item comes out even when the left slot holds a stack; for example, 16 items on
        // the left still give a result of count 1.
        ItemStack result = left.m_255036_(1);
        CompoundTag tag = result.m_41784_();
        tag.m_128379_(KEY_HAMMER_STRUCK, true);
        event.setOutput(result);
        // With a cost of 1 level, combined with the one level given back in onStruckRepaired, the
        // taker ends up with no net level change.
        event.setCost(ANVIL_LEVEL_COST);
        event.setMaterialCost(ANVIL_MATERIAL_COST);
    }

    /**
     * 从铁砧取走被锤过的物品时，给玩家加回 1 级经验。
     */
    @SubscribeEvent
    public static void onStruckRepaired(AnvilRepairEvent event) {
        // Grants the refund when the anvil output is taken, but only if the output is flagged, the
        // left input is unflagged and the right is a hammer, which mirrors the inputs
        // onAnvilUpdate accepts.
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) {
            return;
        }
        // Outputs of other anvil recipes carry no flag and end the check here.
        if (!isStruckItem(event.getOutput())) {
            return;
        }
        // 仅在铁砧左侧是未锤过的物品、右侧是充气锤时生效。
        ItemStack left = event.getLeft();
        if (left.m_41619_() || isStruckItem(left)) {
            return;
        }
        if (!event.getRight().m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
            return;
        }
        player.m_6749_(1);
    }

    /**
     * Applies the same refund through the crafted-item event, reading the inputs straight from the
     * player's open anvil menu rather than from the event.
     */
    @SubscribeEvent
    public static void onStruckTaken(PlayerEvent.ItemCraftedEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) {
            return;
        }
        ItemStack taken = event.getCrafting();
        if (!isStruckItem(taken)) {
            return;
        }
        // Slot indices 0 and 1 only mean the left and right inputs when the open container is an
        // anvil, so any other menu returns.
        if (!(player.f_36096_ instanceof AnvilMenu anvil)) {
            return;
        }
        // 仅在铁砧左侧是未锤过的物品、右侧是充气锤时生效。
        int leftSlot = 0;
        int rightSlot = 1;
        ItemStack left = anvil.m_38853_(leftSlot).m_7993_();
        ItemStack right = anvil.m_38853_(rightSlot).m_7993_();
        if (left.m_41619_() || isStruckItem(left)) {
            return;
        }
        if (!right.m_150930_((Item) TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
            return;
        }
        player.m_6749_(1);
    }

    /* ---------------------------- 文本提示 ---------------------------- */

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // The tooltip text comes from the language file through the translation key; this code
        // only adds the line and colours it grey.
        ItemStack stack = event.getItemStack();
        if (!isStruckItem(stack)) {
            return;
        }
        event.getToolTip().add(
                Component.m_237115_("item.touhou_little_maid_personality.hammer_struck.tooltip")
                        .m_130940_(ChatFormatting.GRAY));
    }

}
